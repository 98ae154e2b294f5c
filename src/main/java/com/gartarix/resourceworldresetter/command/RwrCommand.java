/*
 * Runs the /rwr command and its tab completion. onCommand lowercases the first argument, answers
 * an unknown one with the usage list, checks the permission from permissionFor, then hands the
 * subcommand to the plugin core or to a private helper. The status, history, resume and region
 * helpers read the core's current state and report it through MessageManager keys, with
 * placeholder maps for the values. Only resume reads a file itself: it takes the saved reset's
 * kind from the reset state file before asking the core to resume.
 */
package com.gartarix.resourceworldresetter.command;

import com.gartarix.resourceworldresetter.RwrPluginCore;
import com.gartarix.resourceworldresetter.notify.AdminNotifier;
import com.gartarix.resourceworldresetter.reset.ResetPhase;
import com.gartarix.resourceworldresetter.reset.history.ResetHistoryEntry;
import com.gartarix.resourceworldresetter.util.MessageManager;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * The /rwr command. Every subcommand drives a public method of the plugin core, and every text the
 * sender reads is a messages.yml key under "command.".
 */
public class RwrCommand implements CommandExecutor, TabCompleter {
    /**
     * Only tp is checked against this node; every other subcommand needs
     * AdminNotifier.DEFAULT_ADMIN_PERMISSION, as permissionFor decides.
     */
    private static final String TP_PERMISSION = "resourceworldresetter.tp";

    /**
     * Used both for the next reset, already a LocalDateTime, and for epoch millis turned into the
     * server's default zone by formatMillis.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Entries must stay lowercase, since onCommand lowercases the typed name before the contains
     * check. The order here is also the order of the usage lines and of the tab suggestions, and
     * each name needs a "command.usage.<name>" message.
     */
    private static final List<String> SUBCOMMANDS =
            List.of("gui", "tp", "reset", "dryrun", "status", "history", "resume", "region", "reload");
    /**
     * Entries shown when /rwr history is given no count.
     */
    private static final int DEFAULT_HISTORY_ENTRIES = 5;

    private final RwrPluginCore core;

    public RwrCommand(RwrPluginCore core) {
        this.core = core;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageManager messages = core.getMessages();
        // With no arguments sub is "", which is not in SUBCOMMANDS, so the usage list is shown.
        // Locale.ROOT keeps lowercasing the same whatever the server's locale.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (!SUBCOMMANDS.contains(sub)) {
            sendUsage(sender);
            return true;
        }
        // An unknown subcommand has already been answered with usage, so permissions are only
        // checked for real names.
        if (!sender.hasPermission(permissionFor(sub))) {
            messages.send(sender, "command.no-permission");
            return true;
        }

        switch (sub) {
            case "gui", "tp" -> {
                // The console and command blocks get players-only, since both actions need a
                // Player.
                if (!(sender instanceof Player player)) {
                    messages.send(sender, "command.players-only");
                } else if (sub.equals("gui")) {
                    core.openAdminGui(player);
                } else if (core.isResetInProgress()) {
                    // The resource world may be unloaded or deleted while a reset runs.
                    messages.send(sender, "command.reset.in-progress");
                } else {
                    // The teleport reports its own outcome to the player.
                    core.teleportPlayerToConfiguredWorld(player);
                }
            }
            case "reset" -> {
                // Same order as the reset itself checks: world first, then a running reset.
                if (core.getWorldName().isEmpty()) {
                    messages.send(sender, "command.reset.no-world");
                } else if (core.isResetInProgress()) {
                    messages.send(sender, "command.reset.in-progress");
                } else {
                    // The start message is sent after the call and reads the world name again at
                    // that point.
                    core.resetResourceWorld();
                    messages.send(sender, "command.reset.started", Map.of("world", core.getWorldName()));
                }
            }
            // The dry run gets the sender itself, so the core reports its result directly.
            case "dryrun" -> core.dryRunReset(sender);
            case "status" -> sendStatus(sender);
            case "history" -> sendHistory(sender, args);
            case "resume" -> resume(sender, args);
            case "region" -> region(sender, args);
            case "reload" -> {
                core.loadConfig();
                // A changed schedule moves the next reset and its warnings, as the GUI setters do.
                core.requestReschedule();
                messages.send(sender, "command.reload.done");
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            for (String sub : SUBCOMMANDS) {
                if (sender.hasPermission(permissionFor(sub))) {
                    options.add(sub);
                }
            }
        } else if (args.length == 2 && sender.hasPermission(AdminNotifier.DEFAULT_ADMIN_PERMISSION)) {
            if (args[0].equalsIgnoreCase("resume")) {
                options.add("cancel");
                for (ResetPhase phase : ResetPhase.values()) {
                    if (phase.isActive()) {
                        options.add(phase.name());
                    }
                }
            } else if (args[0].equalsIgnoreCase("region")) {
                options.addAll(List.of("add", "remove", "list"));
            }
        }
        // Bukkit normally passes at least one argument, possibly "", but an empty array would
        // still match every option here.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }

    private String permissionFor(String sub) {
        return sub.equals("tp") ? TP_PERMISSION : AdminNotifier.DEFAULT_ADMIN_PERMISSION;
    }

    private void sendUsage(CommandSender sender) {
        MessageManager messages = core.getMessages();
        messages.send(sender, "command.usage.header");
        for (String sub : SUBCOMMANDS) {
            messages.send(sender, "command.usage." + sub);
        }
    }

    /**
     * Lines that have no value print the "command.word.none" text. The running line appears only
     * during a reset. The failed phase, failure reason and failure detail each appear on their own
     * when non-null, even when no reset is running.
     */
    private void sendStatus(CommandSender sender) {
        MessageManager messages = core.getMessages();
        String none = messages.text("command.word.none");
        LocalDateTime next = core.getNextResetInstant();

        messages.send(sender, "command.status.header");
        messages.send(sender, "command.status.world",
                Map.of("world", core.getWorldName().isEmpty() ? none : core.getWorldName()));
        messages.send(sender, "command.status.schedule", Map.of(
                "type", core.getResetType(),
                "day", String.valueOf(core.getResetDay()),
                "hour", String.valueOf(core.getRestartTime())));
        // A null next-reset time prints the none word rather than a date.
        messages.send(sender, "command.status.next-reset", Map.of("time", next == null ? none : next.format(TIME_FORMAT)));
        messages.send(sender, "command.status.warnings", Map.of("intervals", core.describeWarningIntervals()));
        messages.send(sender, "command.status.regions", Map.of(
                "enabled", yesNo(core.isRegionsEnabled()),
                "count", String.valueOf(core.getRegionsToReset().size())));

        if (core.isResetInProgress()) {
            messages.send(sender, "command.status.running", Map.of(
                    "phase", core.getResetPhase().name(),
                    "elapsed", String.valueOf(core.getCurrentPhaseElapsedMillis()),
                    "attempt", String.valueOf(core.getResetAttempt()),
                    "max", String.valueOf(core.getMaxResetAttempts()),
                    "mode", mode(core.isCurrentResetRegionReset())));
        }
        if (core.getFailedResetPhase() != null) {
            messages.send(sender, "command.status.failed-phase", Map.of("phase", core.getFailedResetPhase().name()));
        }
        if (core.getLastResetFailureReason() != null) {
            messages.send(sender, "command.status.failure-reason", Map.of("reason", core.getLastResetFailureReason()));
        }
        if (core.getLastResetFailureDetail() != null) {
            messages.send(sender, "command.status.failure-detail", Map.of("detail", core.getLastResetFailureDetail()));
        }
        // Always sent, whether or not an auto-resume is queued.
        messages.send(sender, "command.status.auto-resume", Map.of(
                "queued", yesNo(core.isAutoResumeQueued()),
                "phase", core.getIncompleteResetResumePhase().name()));

        long lastCompleted = core.getLastResourceWorldResetCompletedAtMillis();
        // Zero or less means no completed reset is recorded.
        messages.send(sender, "command.status.last-reset", Map.of("time", lastCompleted > 0 ? formatMillis(lastCompleted) : none));
        // Only phases that took time are listed.
        for (Map.Entry<ResetPhase, Long> entry : core.getResetPhaseDurationsSnapshot().entrySet()) {
            // A null or zero duration is skipped, so a phase that did not run adds no line.
            if (entry.getValue() != null && entry.getValue() > 0) {
                messages.send(sender, "command.status.phase-duration", Map.of(
                        "phase", entry.getKey().name(),
                        "duration", String.valueOf(entry.getValue())));
            }
        }
    }

    private void sendHistory(CommandSender sender, String[] args) {
        MessageManager messages = core.getMessages();
        // /rwr history 10 shows up to ten entries. A value that is not a number stops the command
        // after parseInt has told the sender. Any other number is passed on unchanged, and any
        // bounds are applied by the core.
        int limit = DEFAULT_HISTORY_ENTRIES;
        if (args.length >= 2) {
            Integer parsed = parseInt(sender, args[1]);
            if (parsed == null) {
                return;
            }
            limit = parsed;
        }

        List<ResetHistoryEntry> entries = core.getResetHistory(limit);
        if (entries.isEmpty()) {
            messages.send(sender, "command.history.empty");
            return;
        }
        // The count is the number of entries actually returned, which may be fewer than the limit.
        messages.send(sender, "command.history.header", Map.of("count", String.valueOf(entries.size())));
        String none = messages.text("command.word.none");
        for (ResetHistoryEntry entry : entries) {
            String time = formatMillis(entry.startedAtMillis());
            // Only the flow "region" prints the region word; any other value, null included,
            // prints the full word.
            String flow = mode("region".equals(entry.flow()));
            String duration = String.valueOf(entry.durationMillis());
            if (entry.success()) {
                messages.send(sender, "command.history.entry-success",
                        Map.of("time", time, "flow", flow, "duration", duration));
            } else {
                messages.send(sender, "command.history.entry-failed", Map.of(
                        "time", time,
                        "flow", flow,
                        "phase", entry.failedPhase() == null ? none : entry.failedPhase().name(),
                        "reason", entry.failureReason() == null ? none : entry.failureReason(),
                        "duration", duration));
            }
        }
    }

    /**
     * Order matters: a running reset is refused first, then a missing state file. Only then is
     * "cancel" or a phase name read, so even cancel needs an existing state file.
     */
    private void resume(CommandSender sender, String[] args) {
        MessageManager messages = core.getMessages();
        // A running reset keeps its own state file; it is not an interrupted one.
        if (core.isResetInProgress()) {
            messages.send(sender, "command.reset.in-progress");
            return;
        }
        File stateFile = core.getResetStateFile();
        if (stateFile == null || !stateFile.exists()) {
            messages.send(sender, "command.resume.nothing");
            return;
        }

        if (args.length >= 2 && args[1].equalsIgnoreCase("cancel")) {
            // The queued auto-resume is stopped before the saved state is cleared.
            core.cancelAutoResumeTask();
            core.clearIncompleteResetState();
            messages.send(sender, "command.resume.cancelled");
            return;
        }

        // Null means no phase was given, and the core picks where to resume. A named phase must
        // parse and be active, the same set that tab completion offers.
        ResetPhase phase = null;
        if (args.length >= 2) {
            phase = ResetPhase.fromString(args[1]);
            if (phase == null || !phase.isActive()) {
                messages.send(sender, "command.resume.invalid-phase", Map.of("phase", args[1]));
                return;
            }
        }

        // The saved reset's kind comes from the state file itself.
        boolean wasRegionReset = YamlConfiguration.loadConfiguration(stateFile).getBoolean("regionReset", false);
        // A pending automatic resume is cancelled before the manual one starts, so only the manual
        // resume goes ahead.
        core.cancelAutoResumeTask();
        if (phase == null) {
            // The started message is sent before the resume call, so it comes before anything the
            // resume itself reports.
            messages.send(sender, "command.resume.started", Map.of("mode", mode(wasRegionReset)));
            core.resumeIncompleteResetFromCommand(wasRegionReset);
        } else {
            messages.send(sender, "command.resume.started-phase",
                    Map.of("mode", mode(wasRegionReset), "phase", phase.name()));
            core.resumeIncompleteResetFromCommand(wasRegionReset, phase);
        }
    }

    private void region(CommandSender sender, String[] args) {
        MessageManager messages = core.getMessages();
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "";

        // list needs no coordinates and is checked first; a missing or unknown action falls
        // through to the usage line.
        if (action.equals("list")) {
            Set<String> regions = core.getRegionsToReset();
            if (regions.isEmpty()) {
                messages.send(sender, "command.region.list-empty");
                return;
            }
            messages.send(sender, "command.region.list-header", Map.of("count", String.valueOf(regions.size())));
            for (String region : regions) {
                messages.send(sender, "command.region.list-entry", Map.of("region", region));
            }
            return;
        }

        // add and remove need both coordinates, as in /rwr region add 3 -2, where args is [region,
        // add, 3, -2].
        if (!(action.equals("add") || action.equals("remove")) || args.length < 4) {
            messages.send(sender, "command.usage.region");
            return;
        }
        Integer x = parseInt(sender, args[2]);
        // z is parsed only when x parsed, so the sender sees at most one not-a-number message, and
        // a null z covers both failures.
        Integer z = x == null ? null : parseInt(sender, args[3]);
        if (z == null) {
            return;
        }
        Map<String, String> placeholders = Map.of("x", String.valueOf(x), "z", String.valueOf(z));
        if (action.equals("add")) {
            // With regions.immediate-on-add the region service resets the region at once.
            core.addRegionToReset(x, z);
            messages.send(sender, "command.region.added", placeholders);
        } else if (core.getRegionsToReset().stream().noneMatch(region -> region.replace(" ", "").equals(x + "," + z))) {
            messages.send(sender, "command.region.not-listed", placeholders);
        } else {
            core.removeRegionToReset(x, z);
            messages.send(sender, "command.region.removed", placeholders);
        }
    }

    /**
     * Returns null after telling the sender when the value is not a whole number.
     */
    private Integer parseInt(CommandSender sender, String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            core.getMessages().send(sender, "command.not-a-number", Map.of("value", value));
            return null;
        }
    }

    private String yesNo(boolean value) {
        return core.getMessages().text(value ? "command.word.yes" : "command.word.no");
    }

    private String mode(boolean regionReset) {
        return core.getMessages().text(regionReset ? "command.word.region" : "command.word.full");
    }

    private static String formatMillis(long millis) {
        // Uses the server's default time zone, so the printed times follow the host clock's zone.
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(TIME_FORMAT);
    }
}
