/*
 * Registers a Brigadier command tree under "selvavio" that lets operators inspect and steer the
 * Mek sync scheduler and its configuration from chat or the console. Each handler asks
 * MekSyncOptimizer for the scheduler or config manager at the moment it runs. When the needed
 * object is absent, the handler reports a failure and returns 0. Otherwise it formats counters,
 * timings and config values into chat lines through send and returns 1. Read-only views only query
 * state. The ab, mode, reload and resetstats branches change scheduler state and sit behind a
 * separate admin permission level. Both permission levels are taken from the current config on
 * every check.
 */
package com.selvavio.sync.command;

import com.selvavio.config.SelvaVioConfig;
import com.selvavio.sync.MekSyncOptimizer;
import com.selvavio.sync.compat.CompatibilityStatus;
import com.selvavio.sync.config.ConfigManager;
import com.selvavio.sync.config.RuntimeConfig;
import com.selvavio.sync.core.PayloadKind;
import com.selvavio.sync.core.SyncMode;
import com.selvavio.sync.metrics.AbProfiler;
import com.selvavio.sync.metrics.EncodedSizeEwma;
import com.selvavio.sync.metrics.EncodedTrafficMeter;
import com.selvavio.sync.metrics.SyncMetrics;
import com.selvavio.sync.scheduler.SyncScheduler;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Holds no state of its own, so two handlers never share data here; anything that seems shared
 * lives in the scheduler or config manager they fetch.
 */
public final class MekSyncCommands {
    private MekSyncCommands() {}

    /**
     * Registers the tree once with the server dispatcher. The requirement predicates are kept as
     * method references, so permission levels read from a later config still apply without
     * registering again.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(command());
    }

    /**
     * IntegerArgumentType bounds are enforced by Brigadier before any handler runs. A top request
     * without a limit takes configuredTopLimit. The ab start seconds must fall in 30 to 3600
     * before abStart sees them. Unknown subcommands never reach a handler.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Brigadier checks a node's requirement before any of its children, so each requires(...)
        // placed on a top-level literal gates every subcommand under it. Read-only views use
        // canRead, while ab, mode, reload and resetstats use canAdmin.
        return Commands.literal("selvavio")
            .then(Commands.literal("status")
                .requires(MekSyncCommands::canRead)
                .executes(context -> status(context.getSource(), false))
                .then(Commands.literal("compact")
                    .executes(context -> status(context.getSource(), false)))
                .then(Commands.literal("verbose")
                    .executes(context -> status(context.getSource(), true))))
            .then(Commands.literal("compatibility")
                .requires(MekSyncCommands::canRead)
                .executes(context -> compatibility(context.getSource())))
            .then(Commands.literal("top")
                .requires(MekSyncCommands::canRead)
                .executes(context -> topDefaults(context.getSource()))
                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 3_600))
                    .executes(context -> top(context.getSource(),
                        IntegerArgumentType.getInteger(context, "seconds"),
                        configuredTopLimit(context.getSource())))
                    .then(Commands.argument("limit", IntegerArgumentType.integer(1, 100))
                        .executes(context -> top(context.getSource(),
                            IntegerArgumentType.getInteger(context, "seconds"),
                            IntegerArgumentType.getInteger(context, "limit"))))))
            .then(Commands.literal("channel")
                .requires(MekSyncCommands::canRead)
                .then(Commands.argument("name", StringArgumentType.word())
                    .suggests((context, builder) -> {
                        // These suggestions only help completion. The argument is a free word, so
                        // any text, including the long aliases that channel also accepts such as
                        // "fluidnetwork", reaches the handler and is validated there.
                        builder.suggest("tile");
                        builder.suggest("scale");
                        builder.suggest("fluid");
                        builder.suggest("chemical");
                        return builder.buildFuture();
                    })
                    .executes(context -> channel(context.getSource(),
                        StringArgumentType.getString(context, "name")))))
            .then(Commands.literal("player")
                .requires(MekSyncCommands::canRead)
                .then(Commands.argument("name", StringArgumentType.word())
                    .executes(context -> player(context.getSource(),
                        StringArgumentType.getString(context, "name")))))
            .then(Commands.literal("config")
                .requires(MekSyncCommands::canRead)
                .then(Commands.literal("show")
                    .executes(context -> configShow(context.getSource())))
                .then(Commands.literal("validate")
                    .executes(context -> configValidate(context.getSource()))))
            .then(Commands.literal("ab")
                .requires(MekSyncCommands::canAdmin)
                .executes(context -> abStatus(context.getSource()))
                .then(Commands.literal("status")
                    .executes(context -> abStatus(context.getSource())))
                .then(Commands.literal("start")
                    .then(Commands.argument("seconds",
                        IntegerArgumentType.integer(30, 3_600))
                        .executes(context -> abStart(context.getSource(),
                            IntegerArgumentType.getInteger(context, "seconds")))))
                .then(Commands.literal("cancel")
                    .executes(context -> abCancel(context.getSource()))))
            .then(Commands.literal("mode")
                .requires(MekSyncCommands::canAdmin)
                .then(Commands.literal("off")
                    .executes(context -> mode(context.getSource(), SyncMode.OFF)))
                .then(Commands.literal("observe")
                    .executes(context -> mode(context.getSource(), SyncMode.OBSERVE)))
                .then(Commands.literal("enforce")
                    .executes(context -> mode(context.getSource(), SyncMode.ENFORCE))))
            .then(Commands.literal("reload")
                .requires(MekSyncCommands::canAdmin)
                .executes(context -> reload(context.getSource())))
            .then(Commands.literal("resetstats")
                .requires(MekSyncCommands::canAdmin)
                .executes(context -> reset(context.getSource())));
    }

    /**
     * The compact and verbose forms share one path; verbose only adds lines after the compact
     * ones. When the scheduler is absent, it still prints the compatibility summary and returns 1
     * rather than failing, unlike most other handlers.
     */
    private static int status(CommandSourceStack source, boolean verbose) {
        SyncScheduler scheduler = MekSyncOptimizer.scheduler();
        if (scheduler == null) {
            send(source, "SelvaVio compatibility=" + CompatibilityStatus.summary()
                + ", runtime=PASS_THROUGH (scheduler inactive)");
            return 1;
        }
        RuntimeConfig config = scheduler.config();
        // These totals sum the per-kind snapshots over every PayloadKind, so the reduction line
        // describes all channels together.
        long accepted = 0L; long sourceReplaced = 0L;
        long recipientOffers = 0L; long recipientReplaced = 0L;
        long sent = 0L; long direct = 0L;
        for (PayloadKind kind : PayloadKind.values()) {
            SyncMetrics.CountersSnapshot count = scheduler.metrics().snapshot(kind);
            accepted += count.sourceAccepted();
            sourceReplaced += count.sourceReplaced();
            // Offers count both enqueued and replaced deliveries, so the replaced share is taken
            // over every recipient offer. For example, 90 enqueued and 10 replaced give 10/100,
            // shown as 10.00%.
            recipientOffers += count.recipientEnqueued() + count.recipientReplaced();
            recipientReplaced += count.recipientReplaced();
            sent += count.recipientSent();
            direct += count.directFailOpenSent();
        }
        send(source, "SelvaVio mode configured=" + config.configuredMode()
            + ", runtime=" + config.mode()
            + (scheduler.configManager().hasRuntimeModeOverride() ? " (memory override)" : "")
            + ", pressure=" + scheduler.globalPressure()
            + ", pending sources=" + scheduler.pendingSources()
            + ", recipients=" + scheduler.pendingDeliveries()
            + ", drainingToNewLimit=" + scheduler.drainingToNewLimit());
        // percent guards a zero total, so a freshly reset or idle scheduler prints 0.00% instead
        // of NaN.
        send(source, "reduction sourceReplaced=" + sourceReplaced + "/" + accepted
            + " (" + percent(sourceReplaced, accepted) + "%), recipientReplaced="
            + recipientReplaced + "/" + recipientOffers + " ("
            + percent(recipientReplaced, recipientOffers)
            + "%), sent=" + sent + ", directFailOpenSent=" + direct);
        send(source, "circuit=" + (scheduler.circuitOpen() ? "OPEN" : "CLOSED")
            + ", failuresInWindow=" + scheduler.recentInternalFailures()
            + ", statsAge=" + scheduler.metrics().ageSeconds() + "s");
        // The compact form stops here, after three lines.
        if (!verbose) return 1;
        send(source, "config schema=" + config.schemaVersion()
            + ", path=" + scheduler.configManager().path());
        // Verbose output repeats the full compatibility listing and every channel block, so it can
        // run to many lines.
        compatibility(source);
        for (PayloadKind kind : PayloadKind.values()) showChannel(source, scheduler, kind);
        SyncMetrics.TimingSnapshot timing = scheduler.metrics().timings();
        send(source, "invalidBeforeMaterialize="
            + scheduler.metrics().invalidBeforeMaterializeCount()
            + ", invalidBeforeSend=" + scheduler.metrics().invalidBeforeSendCount()
            + ", failOpen=" + scheduler.metrics().failOpenCount()
            + ", unknownPassThrough=" + scheduler.metrics().unknownPassThroughCount());
        send(source, "congestion pressureTicks=" + scheduler.metrics().pressureTicks()
            + ", criticalTicks=" + scheduler.metrics().criticalTicks()
            + ", recoveryTicks=" + scheduler.metrics().recoveryTicks()
            + ", maxPendingRecipients="
            + scheduler.metrics().maximumPendingDeliveries());
        SyncScheduler.NetworkIndexSnapshot index = scheduler.networkIndexSnapshot();
        send(source, "networkIndex rebuilds=" + index.rebuilds()
            + ", scanned=" + index.scannedEntries()
            + ", entries=" + index.currentEntries()
            + ", hits=" + index.hits()
            + ", misses=" + index.misses()
            + ", ambiguous=" + index.ambiguousIds());
        send(source, "circuitReason=" + scheduler.circuitReason());
        // Timings are kept in nanoseconds and shown in milliseconds with two decimals. For
        // example, a p95 of 2_500_000 ns prints as 2.50.
        send(source, "scheduler ms p50=" + millis(timing.p50Nanos())
            + " p95=" + millis(timing.p95Nanos())
            + " max=" + millis(timing.maxNanos()));
        return 1;
    }

    /**
     * Needs neither the scheduler nor the config manager, so it works while sync is inactive and
     * always returns 1. For each feature it prints the summary and then every contract result from
     * that feature's map.
     */
    private static int compatibility(CommandSourceStack source) {
        for (CompatibilityStatus.Feature feature : CompatibilityStatus.Feature.values()) {
            send(source, "SelvaVio " + feature.id() + " compatibility="
                + CompatibilityStatus.summary(feature));
            CompatibilityStatus.contracts(feature).forEach((contract, result) ->
                send(source, "contract " + contract + "=" + result));
        }
        // Only these seven hook names are queried. A hook whose name is not in this array never
        // appears in the output, so renaming one means changing its entry here too.
        for (String hook : new String[]{
            "TileComponentChunkLoaderMixin", "TileEntityDimensionalStabilizerMixin",
            "TileEntityDimensionalStabilizerInvoker", "TileEntityUpdateableMixin",
            "MekPacketUtilsNetworkMixin", "PacketEncoderMixin",
            "TransmitterNetworkRegistryAccessor"
        }) {
            send(source, "hook " + hook + ": applied="
                + CompatibilityStatus.applied(hook)
                + ", hit=" + CompatibilityStatus.hit(hook));
        }
        return 1;
    }

    /**
     * Both defaults come from the metrics config. These seconds skip the 1 to 3600 argument bound
     * but are still checked against the window inside top.
     */
    private static int topDefaults(CommandSourceStack source) {
        SyncScheduler scheduler = requireScheduler(source);
        if (scheduler == null) return 0;
        return top(source, scheduler.config().metrics().topDefaultSeconds(),
            scheduler.config().metrics().topDefaultLimit());
    }

    /**
     * Rejects any window longer than the configured metrics window, because the metrics only hold
     * that much history. For example, with windowSeconds 300 a request for 600 fails with "...:
     * 300" and returns 0, while 300 itself passes. The limit caps how many entries metrics().top
     * returns.
     */
    private static int top(CommandSourceStack source, int seconds, int limit) {
        SyncScheduler scheduler = requireScheduler(source);
        if (scheduler == null) return 0;
        int maximum = scheduler.config().metrics().windowSeconds();
        if (seconds > maximum) {
            source.sendFailure(Component.literal("seconds exceeds configured metrics window: " + maximum));
            return 0;
        }
        send(source, "Top Mek source requests over " + seconds + "s (limit " + limit + "):");
        for (SyncMetrics.TopEntry entry : scheduler.metrics().top(seconds, limit)) {
            // The chunk label is a packed long, and ChunkPos.getX and getZ recover the chunk
            // coordinates from it for display.
            long chunk = entry.label().chunk();
            send(source, entry.count() + " " + entry.label().channel() + " "
                + entry.label().dimension() + " chunk[" + ChunkPos.getX(chunk)
                + "," + ChunkPos.getZ(chunk) + "]");
        }
        return 1;
    }

    /**
     * Matching is case-insensitive. Each channel accepts a short name and a long alias, and
     * anything else fails with return 0.
     */
    private static int channel(CommandSourceStack source, String name) {
        SyncScheduler scheduler = requireScheduler(source);
        if (scheduler == null) return 0;
        // Locale.ROOT keeps lower-casing independent of the server locale, so names such as "TILE"
        // still match where locale rules would map "I" to a different letter.
        PayloadKind selected = switch (name.toLowerCase(Locale.ROOT)) {
            case "tile", "mektile" -> PayloadKind.MEK_TILE;
            case "scale", "networkscale" -> PayloadKind.NETWORK_SCALE;
            case "fluid", "fluidnetwork" -> PayloadKind.FLUID_NETWORK;
            case "chemical", "chemicalnetwork" -> PayloadKind.CHEMICAL_NETWORK;
            default -> null;
        };
        if (selected == null) {
            source.sendFailure(Component.literal("Unknown channel; use tile, scale, fluid, or chemical."));
            return 0;
        }
        showChannel(source, scheduler, selected);
        return 1;
    }

    /**
     * Shared by the channel command and verbose status. It prints the channel's config, its source
     * and recipient counters, and the encoded traffic with the size average. The byte figures are
     * measured before compression.
     */
    private static void showChannel(
        CommandSourceStack source, SyncScheduler scheduler, PayloadKind kind
    ) {
        RuntimeConfig.ChannelConfig channel = scheduler.config().channel(kind);
        SyncMetrics.CountersSnapshot count = scheduler.metrics().snapshot(kind);
        EncodedTrafficMeter.Snapshot traffic = scheduler.encodedTraffic(kind);
        EncodedSizeEwma.Snapshot encodedSize = scheduler.encodedSize(kind);
        send(source, kind.channel() + " enabled=" + channel.enabled()
            + " interval=" + channel.intervalTicks()
            + " deadline=" + channel.deadlineTicks()
            + " estimateBytes=" + channel.initialEstimatedBytes());
        send(source, "  source requested=" + count.sourceRequested()
            + " accepted=" + count.sourceAccepted()
            + " replaced=" + count.sourceReplaced()
            + " materialized=" + count.payloadMaterialized()
            + " sourceReduction=" + format(count.sourceReplacementPercent()) + "%");
        send(source, "  recipient enqueued=" + count.recipientEnqueued()
            + " replaced=" + count.recipientReplaced()
            + " sent=" + count.recipientSent()
            + " deferred=" + count.recipientDeferred()
            + " directFailOpenSent=" + count.directFailOpenSent()
            + " recipientReduction=" + format(count.recipientReplacementPercent()) + "%");
        send(source, "  encoded packets=" + traffic.packets()
            + " bytes=" + traffic.bytes()
            + " ewmaBytes=" + encodedSize.estimateBytes()
            + " ewmaSamples=" + encodedSize.samples()
            + " (pre-compression)");
    }

    /**
     * Resolves the name only among online players through the player list, so an offline player
     * fails with return 0. The snapshot is then requested by UUID together with the server's
     * current tick count.
     */
    private static int player(CommandSourceStack source, String name) {
        SyncScheduler scheduler = requireScheduler(source);
        if (scheduler == null) return 0;
        ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
        if (player == null) {
            source.sendFailure(Component.literal("Player is not online: " + name));
            return 0;
        }
        SyncScheduler.PlayerSnapshot snapshot = scheduler.playerSnapshot(
            player.getUUID(), source.getServer().getTickCount()
        );
        send(source, snapshot.name() + " pending=" + snapshot.pending()
            + " oldestTicks=" + snapshot.oldestAgeTicks()
            + " pressure=" + snapshot.pressure()
            + " writable=" + snapshot.writable()
            + " sentThisTick=" + snapshot.sentThisTick()
            + " totalSent=" + snapshot.totalSent());
        return 1;
    }

    /**
     * Needs only the config manager, not the scheduler, so the config can still be shown while
     * sync is inactive. It also prints chunk-loading values from SelvaVioConfig next to the
     * sync settings.
     */
    private static int configShow(CommandSourceStack source) {
        ConfigManager manager = requireConfigManager(source);
        if (manager == null) return 0;
        RuntimeConfig config = manager.current();
        // Chunk-loading values come from SelvaVioConfig.current(), which is read separately from
        // the sync config the manager holds.
        SelvaVioConfig.Values chunk = SelvaVioConfig.current();
        send(source, "config path=" + manager.path()
            + ", schema=" + config.schemaVersion()
            + ", lastLoad=" + manager.lastSuccessfulLoad());
        send(source, "chunkLoading enabled=" + chunk.enabled()
            + " graceSeconds=" + chunk.gracePeriodSeconds()
            + " ownerless=" + chunk.loadForOwnerlessLoaders()
            + " reloadsPerTick=" + chunk.reloadsPerTick()
            + " debug=" + chunk.logDebug());
        send(source, "sync configuredMode=" + config.configuredMode()
            + " runtimeMode=" + config.mode()
            + ", queue player/global=" + config.scheduler().maxPendingPerPlayer()
            + "/" + config.scheduler().maxPendingGlobalSources()
            + ", sourceWorkPerTick=" + config.scheduler().maxSourceWorkPerTick());
        send(source, "metrics encodedEwmaAlpha=" + config.metrics().encodedSizeEwmaAlphaPercent()
            + "%, abWarmupTicks=" + config.metrics().abWarmupTicks()
            + ", abMinimumRealPlayers=" + config.metrics().abMinimumRealPlayers());
        return 1;
    }

    /**
     * Brigadier has already held the seconds to 30 to 3600. The scheduler may still refuse with
     * IllegalArgumentException or IllegalStateException, and those become a failure message with
     * return 0. Any other exception is not caught here. The reply describes two consecutive phases
     * of equal length, so 60 gives 60s OBSERVE then 60s ENFORCE.
     */
    private static int abStart(CommandSourceStack source, int seconds) {
        SyncScheduler scheduler = requireScheduler(source);
        if (scheduler == null) return 0;
        try {
            AbProfiler.Status status = scheduler.startAbProfile(seconds);
            send(source, "SelvaVio real-client A/B started: " + seconds
                + "s OBSERVE + " + seconds + "s ENFORCE, phase="
                + status.phase() + ", requiredRealPlayers="
                + status.requiredPlayers()
                + ". Encoded bytes are measured before compression/encryption.");
            return 1;
        } catch (IllegalArgumentException | IllegalStateException failure) {
            source.sendFailure(Component.literal("Could not start A/B: " + failure.getMessage()));
            return 0;
        }
    }

    /**
     * Available with or without a run in progress; showAbStatus prints whatever phase and
     * snapshots the profiler reports.
     */
    private static int abStatus(CommandSourceStack source) {
        SyncScheduler scheduler = requireScheduler(source);
        if (scheduler == null) return 0;
        showAbStatus(source, scheduler.abStatus());
        return 1;
    }

    /**
     * Prints only the note from the status returned by cancelAbProfile, so the wording of the
     * outcome comes from the profiler.
     */
    private static int abCancel(CommandSourceStack source) {
        SyncScheduler scheduler = requireScheduler(source);
        if (scheduler == null) return 0;
        AbProfiler.Status status = scheduler.cancelAbProfile();
        send(source, "SelvaVio A/B " + status.note());
        return 1;
    }

    /**
     * Always prints the header and both phase lines. The comparison block is added only once both
     * OBSERVE and ENFORCE have recorded at least one tick. Deltas are ENFORCE minus OBSERVE, so a
     * baseline average of 20.00 mspt and a treatment of 18.50 print msptDelta=-1.50. The ping
     * delta is printed as is, without format.
     */
    private static void showAbStatus(
        CommandSourceStack source, AbProfiler.Status status
    ) {
        send(source, "A/B phase=" + status.phase()
            + ", remainingTicks=" + status.remainingTicks()
            + ", requiredRealPlayers=" + status.requiredPlayers()
            + ", note=" + status.note());
        showAbPhase(source, "OBSERVE", status.baseline());
        showAbPhase(source, "ENFORCE", status.treatment());
        if (status.baseline().ticks() > 0L && status.treatment().ticks() > 0L) {
            send(source, "A/B validComparison=" + status.validComparison()
                + ", reduction packets=" + format(status.packetReductionPercent())
                + "%, encodedBytes=" + format(status.byteReductionPercent())
                + "%, msptDelta=" + format(status.treatment().averageMspt()
                    - status.baseline().averageMspt())
                + ", pingP95Delta=" + (status.treatment().p95Ping()
                    - status.baseline().p95Ping()));
            // Adds one indented line per payload kind, setting the OBSERVE and ENFORCE packet and
            // byte counts side by side.
            for (PayloadKind kind : PayloadKind.values()) {
                EncodedTrafficMeter.Snapshot baseline = status.baseline()
                    .channels().get(kind);
                EncodedTrafficMeter.Snapshot treatment = status.treatment()
                    .channels().get(kind);
                send(source, "    " + kind.channel()
                    + " OBSERVE packets/bytes=" + baseline.packets() + "/" + baseline.bytes()
                    + ", ENFORCE=" + treatment.packets() + "/" + treatment.bytes());
            }
        }
    }

    /**
     * The players field shows the smallest and largest player count seen during the phase as a
     * min-max range. The decimal values go through format, but p95Ping is appended unformatted.
     */
    private static void showAbPhase(
        CommandSourceStack source, String label,
        AbProfiler.PhaseSnapshot snapshot
    ) {
        send(source, "  " + label + " ticks=" + snapshot.ticks()
            + " players=" + snapshot.minimumPlayers()
            + "-" + snapshot.maximumPlayers()
            + " valid=" + snapshot.validPlayerCoverage()
            + " packets=" + snapshot.encodedPackets()
            + " bytes=" + snapshot.encodedBytes()
            + " msptAvg/p95=" + format(snapshot.averageMspt())
            + "/" + format(snapshot.p95Mspt())
            + " tps=" + format(snapshot.derivedTps())
            + " pingAvg/p95=" + format(snapshot.averagePing())
            + "/" + snapshot.p95Ping());
    }

    /**
     * Checks the file through validateFile rather than load and reports the schema and mode of the
     * parsed result. IOException and any RuntimeException from parsing become a chat failure with
     * return 0, so a malformed file does not throw out of the command.
     */
    private static int configValidate(CommandSourceStack source) {
        ConfigManager manager = requireConfigManager(source);
        if (manager == null) return 0;
        try {
            RuntimeConfig parsed = manager.validateFile();
            send(source, "Configuration is valid: schema=" + parsed.schemaVersion()
                + ", configuredMode=" + parsed.configuredMode()
                + ", path=" + manager.path());
            return 1;
        } catch (IOException | RuntimeException failure) {
            source.sendFailure(Component.literal("Configuration invalid: "
                + failure.getMessage()));
            return 0;
        }
    }

    /**
     * Only the runtime mode is changed through setMode. The reply reads configuredMode afterwards,
     * so it shows the file's mode next to the new runtime one.
     */
    private static int mode(CommandSourceStack source, SyncMode mode) {
        SyncScheduler scheduler = requireScheduler(source);
        if (scheduler == null) return 0;
        scheduler.setMode(mode);
        send(source, "SelvaVio sync runtime mode changed to " + mode
            + "; configured mode remains " + scheduler.config().configuredMode()
            + ". Circuit breaker state was cleared.");
        return 1;
    }

    /**
     * Works in two ways. Without a scheduler it still reloads through the config manager alone, so
     * config changes can be picked up while sync stays inactive. With a scheduler the reload goes
     * through the scheduler. Both ways turn IOException and RuntimeException into a failure with
     * return 0.
     */
    private static int reload(CommandSourceStack source) {
        SyncScheduler scheduler = MekSyncOptimizer.scheduler();
        if (scheduler == null) {
            ConfigManager manager = requireConfigManager(source);
            if (manager == null) return 0;
            try {
                RuntimeConfig loaded = manager.load();
                send(source, "Reloaded unified SelvaVio configuration; sync remains "
                    + "PASS_THROUGH because compatibility is unsupported. configuredMode="
                    + loaded.configuredMode());
                return 1;
            } catch (IOException | RuntimeException failure) {
                source.sendFailure(Component.literal("Reload failed; previous config remains active: "
                    + failure.getMessage()));
                return 0;
            }
        }
        // After a successful reload the reply checks hasRuntimeModeOverride, so an operator can
        // see when a mode set through the mode command still differs from the file.
        try {
            scheduler.reload();
            send(source, "Reloaded the unified SelvaVio configuration; configuredMode="
                + scheduler.config().configuredMode() + ", runtimeMode="
                + scheduler.config().mode() + (scheduler.configManager().hasRuntimeModeOverride()
                    ? " (memory override preserved)." : "."));
            return 1;
        } catch (IOException | RuntimeException failure) {
            source.sendFailure(Component.literal("Reload failed; previous config remains active: "
                + failure.getMessage()));
            return 0;
        }
    }

    /**
     * Delegates entirely to resetStats. Output such as statsAge in status reflects whatever that
     * call clears.
     */
    private static int reset(CommandSourceStack source) {
        SyncScheduler scheduler = requireScheduler(source);
        if (scheduler == null) return 0;
        scheduler.resetStats();
        send(source, "SelvaVio sync statistics reset.");
        return 1;
    }

    /**
     * Falls back to op level 2 when no config manager exists. Otherwise it reads readOpLevel from
     * the current config on every check, so a reload changes who may run the read-only commands.
     * hasPermission passes when the source's level is at least the required one.
     */
    private static boolean canRead(CommandSourceStack source) {
        ConfigManager manager = MekSyncOptimizer.configManager();
        int level = manager == null ? 2 :
            manager.current().permissions().readOpLevel();
        return source.hasPermission(level);
    }

    /**
     * Same rule as canRead, using adminOpLevel. The admin gate therefore depends on config just as
     * much and is not tied to read access.
     */
    private static boolean canAdmin(CommandSourceStack source) {
        ConfigManager manager = MekSyncOptimizer.configManager();
        int level = manager == null ? 2 :
            manager.current().permissions().adminOpLevel();
        return source.hasPermission(level);
    }

    /**
     * Evaluated before top runs, so it cannot assume a scheduler and uses 10 when there is none.
     * top then fails through requireScheduler anyway.
     */
    private static int configuredTopLimit(CommandSourceStack source) {
        SyncScheduler scheduler = MekSyncOptimizer.scheduler();
        return scheduler == null ? 10 :
            scheduler.config().metrics().topDefaultLimit();
    }

    /**
     * Reports the inactive state with the compatibility summary and returns null rather than
     * throwing. Each caller must return 0 on null before using the result.
     */
    private static SyncScheduler requireScheduler(CommandSourceStack source) {
        SyncScheduler scheduler = MekSyncOptimizer.scheduler();
        if (scheduler == null) {
            source.sendFailure(Component.literal("SelvaVio sync scheduler is inactive: "
                + CompatibilityStatus.summary()));
        }
        return scheduler;
    }

    /**
     * Same pattern as requireScheduler, for handlers that only need configuration. Callers return
     * 0 when it yields null.
     */
    private static ConfigManager requireConfigManager(CommandSourceStack source) {
        ConfigManager manager = MekSyncOptimizer.configManager();
        if (manager == null) {
            source.sendFailure(Component.literal("SelvaVio server configuration is inactive."));
        }
        return manager;
    }

    /**
     * Passing false to sendSuccess keeps these lines from being broadcast to other operators. The
     * supplier builds the component only when the message is actually sent.
     */
    private static void send(CommandSourceStack source, String text) {
        source.sendSuccess(() -> Component.literal(text), false);
    }

    /**
     * Converts with floating-point division so fractions survive. For example, 1_234_567 ns gives
     * 1.234567, printed as 1.23.
     */
    private static String millis(long nanos) {
        return format(nanos / 1_000_000.0);
    }

    /**
     * The multiplication is done in double, so large counters do not overflow a long. For example,
     * 25 of 200 gives 12.50, and a zero total gives 0.00.
     */
    private static String percent(long part, long total) {
        return format(total == 0 ? 0.0 : part * 100.0 / total);
    }

    /**
     * Locale.ROOT forces a period as the decimal separator whatever the server locale. The %.2f
     * pattern rounds half up to two places, so 0.125 prints as 0.13.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
