/*
 * Posts or sets off the world's own events and checks that each one reaches the Director and
 * changes its state. The events are bed use, damage, a bell sound, block breaks, an explosion, a
 * piston, door knocks and use, block placing, a dimension change, mob spawns, logout and login,
 * and a note block. Saved quirks are written to disk before a world starts, so the creature's
 * aversion is known: bells for the first world, note blocks for the second. The steps share one
 * player, profile and watch and run in order, so later steps depend on state left by earlier ones,
 * such as the manifested creature, the bed as base and the cleared quiet time.
 */
package dev.dalbenor.thetilted.director;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalbenor.thetilted.BehavingWorlds;
import dev.dalbenor.thetilted.director.scene.ChaseScene;
import dev.dalbenor.thetilted.director.scene.WithdrawScene;
import dev.dalbenor.thetilted.entity.TiltedEntity;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.NoteBlockEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TiltedEventsTest {
    /**
     * A plain hostile mob, a PathfinderMob with the Enemy marker and no behaviour of its own, used
     * to check that other monsters are kept out.
     */
    private static final class Zombie extends PathfinderMob implements Enemy {
        Zombie(EntityType<Zombie> type, Level level) { super(type, level); }
    }

    private static final EntityType<Zombie> ZOMBIE = new EntityType<>(Zombie::new, MobCategory.MONSTER,
            new EntityDimensions(0.6f, 1.95f), "minecraft:zombie");

    /** A new world whose creature has this aversion (its saved quirks). */
    private static void aversion(Path dir, String world, Quirks.Aversion aversion) throws Exception {
        // The obsession is fixed at BEDS and the door at oak_door, so only the aversion differs
        // between worlds.
        CompoundTag quirks = new CompoundTag();
        quirks.m_128359_("obsession", "BEDS");
        quirks.m_128359_("aversion", aversion.name());
        quirks.m_128359_("door", "minecraft:oak_door");
        CompoundTag data = new CompoundTag(), root = new CompoundTag();
        data.m_128365_("quirks", quirks);
        root.m_128365_("data", data);
        // The tag is written to data/thetilted.dat under saves/<world> before Main.start, so the
        // world starts with these quirks.
        Path file = dir.resolve("saves").resolve(world).resolve("data/thetilted.dat");
        java.nio.file.Files.createDirectories(file.getParent());
        NbtIo.write(root, file.toFile());
    }

    @Test
    void theWorldsEventsReachTheDirector(@TempDir Path dir) throws Exception {
        aversion(dir, "world", Quirks.Aversion.BELLS);
        Main h = Main.start(dir, "world");
        try {
            ServerLevel level = h.server().m_129783_();
            // A game time of 30 000 and a day time of 18 000 put the world well past its first
            // tick and at night.
            level.gameTime = 30_000;
            level.dayTime = 18_000;
            BlockPos door = BehavingWorlds.house(level, -3, -3, true), bed = new BlockPos(2, 64, -2);
            level.m_7731_(bed, Blocks.f_50066_.m_49966_(), 3);
            h.localPlayer().m_7678_(0.5, 64, 0.5, 180, 0);
            ServerPlayer player = h.player();
            Director d = Director.get();
            Profile p = d.profile(player);
            p.normalCycleStarted();
            p.presence = 3;
            h.tick(2);
            Watch w = d.watch(player);
            // Pushing the next beat to Long.MAX_VALUE stops the Director from starting beats on
            // its own, so only the events below change the scene.
            w.nextBeatAt = Long.MAX_VALUE;
            ResourceKey<Level> overworld = level.m_46472_();

            // a bed set as spawn is the base; sleeping near the creature is refused
            player.setRespawnPosition(overworld, bed);
            // Setting the spawn makes the bed the base centre at once, with no ticks in between.
            assertEquals(bed, p.base.center());
            TiltedEntity creature = d.manifest(level, new Vec3(0.5, 64, 2.5), 180f);
            // With the creature just manifested nearby, sleeping in the bed is refused as
            // NOT_SAFE.
            assertEquals(Player.BedSleepingProblem.NOT_SAFE, player.startSleepInBed(bed));

            // thrown: a fall counts two blocks at most, and attacks don't land
            assertTrue(Cost.apply(d, creature, player));
            float health = player.m_21223_();
            // A 12-block fall, counted as at most two blocks, deals no damage, and the generic hit
            // is refused, so health is unchanged.
            player.m_142535_(12, 1, new DamageSource(Holder.m_205709_(new DamageType("fall"))));
            assertFalse(player.m_6469_(new DamageSource(Holder.m_205709_(new DamageType("generic"))), 4));
            assertEquals(health, player.m_21223_());

            // bells drive the creature off (with that aversion)
            h.command("/thetilted walk 0.5 64 2.5 walk");
            BlockPos bell = new BlockPos(-2, 64, 2);
            level.m_7731_(bell, Blocks.f_50680_.m_49966_(), 3);
            // A bell sound played near the walking creature switches the scene to WithdrawScene
            // and sets quietUntil past the current game time.
            level.m_5594_(null, bell, SoundEvents.f_11699_, SoundSource.BLOCKS, 2f, 1f);
            assertInstanceOf(WithdrawScene.class, d.scene());
            assertTrue(p.quietUntil > d.gameTime());
            h.command("/thetilted dismiss");
            // Quiet time is reset to 0 after the dismiss, so the later steps start with no quiet
            // period.
            p.quietUntil = 0;

            // mimic blocks: breaking vanishes them, explosions and pistons leave them be
            BlockPos a = new BlockPos(-1, 64, -2), b = new BlockPos(-2, 64, -2), c = new BlockPos(2, 64, -1);
            for (BlockPos m : List.of(a, b, c)) {
                level.m_7731_(m, Blocks.OAK_PLANKS.m_49966_(), 3);
                d.data().addMimic(overworld, m, Blocks.OAK_PLANKS);
            }
            // Forge's post returns true when the event is cancelled. Breaking a mimic cancels the
            // normal break, yet the block still ends up air and its mimic record is dropped.
            assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, a, level.m_8055_(a), player)));
            assertTrue(level.m_8055_(a).m_60795_() && !d.data().hasMimicRecord(overworld, a));
            List<BlockPos> blown = new ArrayList<>(List.of(b, bed));
            // The Detonate handler edits the affected-block list in place: the mimic b is taken
            // out and the bed stays, leaving List.of(bed).
            MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, blown));
            assertEquals(List.of(bed), blown);
            assertTrue(level.m_8055_(b).m_60795_());
            // A piston push from (1, 64, -1) toward the east, where the mimic c stands at (2, 64,
            // -1), is cancelled.
            assertTrue(MinecraftForge.EVENT_BUS.post(new PistonEvent.Pre(level, new BlockPos(1, 64, -1), Direction.EAST, true)));

            // knocks on the door make a pattern; using the door may echo it
            for (int i = 0; i < 3; i++) {
                MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, door,
                        PlayerInteractEvent.LeftClickBlock.Action.START));
                h.tick(8);
            }
            h.tick(45);
            assertEquals(3, p.knockPattern.length);
            long noEcho = w.lastDoorEcho;
            // Uses the door up to 40 times, flipping its f_52727_ value each time with 2 ticks
            // between, until lastDoorEcho changes.
            for (int i = 0; i < 40 && w.lastDoorEcho == noEcho; i++) {
                MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, door));
                BlockState s = level.m_8055_(door);
                ((DoorBlock) s.m_60734_()).m_153165_(player, level, s, door, !s.m_61143_(DoorBlock.f_52727_));
                h.tick(2);
            }
            // The echo is stamped on the first tick after the door use, one tick before the
            // current game time once the 2-tick wait ends.
            assertEquals(d.gameTime() - 1, w.lastDoorEcho, "a door echo answered");

            // with the creature gone the night is slept through, and the bed stays the base
            assertNull(player.startSleepInBed(bed));
            // After 110 ticks, the sleep must have passed the night, so both checks below come out
            // false.
            h.tick(110);
            assertTrue(!player.m_5803_() && !level.m_46462_());
            assertTrue(p.base.center().m_123331_(bed) < 4, "base " + p.base.center());
            // The day time goes back to 18 000, so the chase below runs at night again.
            level.dayTime = 18_000;

            // placing blocks under your feet in a chase is pillaring
            h.localPlayer().m_7678_(0.5, 64, 12.5, 0, 0); // out in the open
            h.tick();
            // The chase beat is retried up to five times, because one try is not counted on to
            // start a ChaseScene.
            for (int i = 0; i < 5 && !(d.scene() instanceof ChaseScene); i++) h.command("/thetilted beat Dev chase_sprint");
            assertInstanceOf(ChaseScene.class, d.scene());
            player.m_6853_(false);
            for (int i = 0; i < 3; i++) {
                BlockPos under = player.m_20183_().m_7495_();
                // Three place events at the block under the player during the chase raise the
                // pillar habit above 0.
                MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(new BlockSnapshot(level, under, level.m_8055_(under)),
                        level.m_8055_(under), player));
            }
            assertTrue(p.habits[Habit.PILLAR.ordinal()] > 0);
            // a dimension change keeps the chase for later
            player.changeDimension(h.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_nether"))));
            assertNull(d.scene());
            assertTrue(p.pendingChaseTicks > 0);

            // other monsters are kept out
            MobSpawnEvent.SpawnPlacementCheck check = new MobSpawnEvent.SpawnPlacementCheck(ZOMBIE, level, MobSpawnType.NATURAL);
            MinecraftForge.EVENT_BUS.post(check);
            assertEquals(Event.Result.DENY, check.getResult());
            MobSpawnEvent.FinalizeSpawn spawn = new MobSpawnEvent.FinalizeSpawn(ZOMBIE.m_20615_(level), level, MobSpawnType.NATURAL);
            MinecraftForge.EVENT_BUS.post(spawn);
            assertTrue(spawn.isSpawnCancelled());

            // away for hours: the login owes an offline turn
            h.server().removePlayer(player);
            // The logout time is moved three hours back while the player is out, so the next login
            // sees a long absence and owes offline turn actions.
            p.lastLogoutMillis -= 3 * 3_600_000L;
            h.server().addPlayer("Dev");
            assertTrue(p.pendingTurnActions > 0);

            // in a world whose creature hates note blocks, a note makes it listen
            h.stop();
            // A second world, notes, gets the NOTE_BLOCKS aversion on disk before it starts. The
            // variable is reassigned, so the finally block stops this second world.
            aversion(dir, "notes", Quirks.Aversion.NOTE_BLOCKS);
            h = Main.start(dir, "notes");
            Director.get().profile(h.player()).normalCycleStarted();
            h.server().m_129783_().dayTime = 18_000;
            h.tick();
            // A sighting beat brings the creature in, and a note played at its position then turns
            // the scene to listening.
            h.command("/thetilted beat Dev sighting");
            h.tick();
            MinecraftForge.EVENT_BUS.post(new NoteBlockEvent.Play(h.server().m_129783_(), Director.get().creature().m_20183_(),
                    Blocks.NOTE_BLOCK.m_49966_()));
            assertTrue(Director.get().scene().isListening());
        } finally {
            h.stop();
        }
    }
}
