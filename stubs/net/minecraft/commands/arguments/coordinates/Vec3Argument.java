// Stand-in for Minecraft's Vec3Argument: "x y z", each absolute or ~relative to the source's position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    /** Each axis: its value and whether it is relative to the source. */
    public record Coordinates(double[] value, boolean[] relative) {
        Vec3 resolve(Vec3 origin) {
            return new Vec3(value[0] + (relative[0] ? origin.f_82479_ : 0), value[1] + (relative[1] ? origin.f_82480_ : 0),
                    value[2] + (relative[2] ? origin.f_82481_ : 0));
        }
    }

    private Vec3Argument() {}

    public static Vec3Argument m_120841_() { return new Vec3Argument(); }

    public static Vec3 m_120844_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).resolve(context.getSource().m_81371_());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] value = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
                reader.skip();
            }
            String s = reader.readUnquotedString();
            if (s.isEmpty()) throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
            // Only absolute and ~ forms; Minecraft's ^ local coordinates are unsupported here and
            // fail as a bad double.
            relative[i] = s.startsWith("~");
            String num = relative[i] ? s.substring(1) : s;
            try {
                value[i] = num.isEmpty() ? 0 : Double.parseDouble(num);
            } catch (NumberFormatException e) {
                throw new CommandSyntaxException("Expected double, found '" + s + "'");
            }
            if (!relative[i] && i != 1 && !num.contains(".")) value[i] += 0.5; // whole block x/z: the block's centre
        }
        return new Coordinates(value, relative);
    }
}
