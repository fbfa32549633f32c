// Stand-in for Minecraft's EntityArgument: a player given by name, @s (the source) or @p (the nearest).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Comparator;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {}

    public static EntityArgument m_91466_() { return new EntityArgument(); }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String s = reader.readUnquotedString();
        if (s.isEmpty()) throw new CommandSyntaxException("Invalid name or UUID");
        // Only @s and @p parse; Minecraft also takes @a, @e and @r.
        if (s.startsWith("@") && !s.equals("@s") && !s.equals("@p")) throw new CommandSyntaxException("Unknown selector type '" + s + "'");
        return s;
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String s = context.getArgument(name, String.class);
        CommandSourceStack source = context.getSource();
        ServerPlayer found = switch (s) {
            case "@s" -> source.m_230896_();
            case "@p" -> source.m_81372_().m_6907_().stream()
                    .min(Comparator.comparingDouble(p -> p.m_20238_(source.m_81371_()))).orElse(null);
            // Case-sensitive name only; Minecraft ignores case and also accepts a UUID.
            default -> source.m_81372_().m_7654_().m_6846_().m_11314_().stream()
                    .filter(p -> p.m_6302_().equals(s)).findFirst().orElse(null);
        };
        if (found == null) throw new CommandSyntaxException("No player was found");
        return found;
    }
}
