/*
 * Connects the server services to NeoForge game events through @EventBusSubscriber and registers
 * the /syvalio command tree. Login, logout, server tick and server stop are passed on to
 * PhoneService and the other services so their state follows players and the server's lifetime.
 * The command tree is registered twice, with English and with French literals, and both versions
 * lead to the same handlers in PhoneService, ModerationService and PhoneDirectory.
 */
package fr.syvalio.server;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import fr.syvalio.PocketConfig;
import fr.syvalio.compat.MobSensesCompat;

import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Branche les services serveur sur les evenements. */
@EventBusSubscriber(modid = "syvalio")
public final class ServerEvents {

    private ServerEvents() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled here.
        if (event.getEntity() instanceof ServerPlayer sp) {
            PhoneService.onLogin(sp);
            MobSensesCompat.sendSources(sp);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // These cleanups run for any player entity, before the ServerPlayer check and before
        // PhoneService.onLogout.
        GarageService.forget(event.getEntity().getUUID());
        SubmarineService.forget(event.getEntity().getUUID());
        MobSensesCompat.forget(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer sp) {
            PhoneService.onLogout(sp);
        }
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        // The Post phase runs once per server tick, after the tick's own work.
        PhoneService.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        PhoneService.onServerStopped();
        SubmarineService.clear();
    }

    // -------------------------------------------------- Commandes slash FR
    //
    // /syvalio numero             : ton numero.
    // /syvalio numero <joueur>    : numero d'un joueur (operateurs).
    // /syvalio signalements       : signalements ouverts (staff).
    // /syvalio signalements tous  : y compris les traites.
    // /syvalio signalements <id>  : lire un signalement.
    // /syvalio signalements <id> traite : classer.
    // /syvalio annuaire <numero>  : resoudre un numero (operateurs).

    /** Envoie les lignes a la source et renvoie leur nombre. */
    private static int tell(CommandSourceStack src, List<Component> lines) {
        // Broadcast is false, so only the sender sees the lines, and the line count becomes the
        // command's result.
        lines.forEach(line -> src.sendSuccess(() -> line, false));
        return lines.size();
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // Noms anglais et francais, memes handlers.
        register(event, "number", "player", "reports", "all", "done", "directory", "number");
        // The last two arguments match in both calls; numberArg names the greedy argument under
        // the directory literal.
        register(event, "numero", "joueur", "signalements", "tous", "traite", "annuaire", "numero");
    }

    private static void register(RegisterCommandsEvent event, String number, String player, String reports, String all, String done, String directory, String numberArg) {
        event.getDispatcher().register(Commands.literal("syvalio")
                        // 1. Le numero du joueur lui-meme.
                        .then(Commands.literal(number).executes(ctx -> {
                            // Fails for sources that are not players, such as the server console.
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            ctx.getSource().sendSuccess(() -> Component.translatable(
                                    "syvalio.command.number", PhoneService.entryOf(p).number()), false);
                            return 1;
                        })
                        // 2. Le numero de n'importe quel joueur (operateurs).
                        .then(Commands.argument(player, EntityArgument.player())
                                .requires(src -> src.hasPermission(2))
                                .executes(ctx -> {
                                    ServerPlayer p = EntityArgument.getPlayer(ctx, player);
                                    ctx.getSource().sendSuccess(() -> Component.literal(p
                                            .getGameProfile().getName() + " : " + PhoneService.entryOf(p).number()), false);
                                    return 1;
                                })))
                // 3. /syvalio signalements : file du staff.
                .then(Commands.literal(reports)
                        .requires(src -> src.hasPermission(PocketConfig.reportPermission()))
                        .executes(ctx -> tell(ctx.getSource(), ModerationService.list(ctx.getSource().getServer(), false)))
                        .then(Commands.literal(all)
                                .executes(ctx -> tell(ctx.getSource(), ModerationService.list(ctx.getSource().getServer(), true))))
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> tell(ctx.getSource(), ModerationService.show(
                                        ctx.getSource().getServer(), IntegerArgumentType.getInteger(ctx, "id"))))
                                .then(Commands.literal(done).executes(ctx -> {
                                    int id = IntegerArgumentType.getInteger(ctx, "id");
                                    boolean ok = ModerationService.close(ctx.getSource().getServer(), id);
                                    // Broadcast is true here, so server operators also see that
                                    // the report was closed. The command returns 0 when Moderation
                                    // refuses to close it.
                                    ctx.getSource().sendSuccess(() -> Component.translatable(ok
                                            ? "syvalio.report.done" : "syvalio.report.done_failed", id), true);
                                    return ok ? 1 : 0;
                                }))))
                // 4. /syvalio directory <numero> : resoudre un numero.
                .then(Commands.literal(directory)
                        .requires(src -> src.hasPermission(2))
                        .then(Commands.argument(numberArg, StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    String n = StringArgumentType.getString(ctx, numberArg);
                                    Optional<PhoneDirectory.Entry> e = PhoneDirectory.get(ctx.getSource().getServer()).byNumber(n);
                                    ctx.getSource().sendSuccess(() -> e
                                            .map(x -> Component.literal(n + " \u2192 " + x.name()))
                                            .orElse(Component.translatable("syvalio.notice.unknown_number", n)), false);
                                    // Returns 1 when the number resolves and 0 otherwise, so the
                                    // command's result tells whether it matched.
                                    return e.isPresent() ? 1 : 0;
                                }))));
    }
}
