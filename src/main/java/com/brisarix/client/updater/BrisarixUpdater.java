package com.brisarix.client.updater;

import com.brisarix.client.core.Brisarix;
import com.brisarix.client.notify.ClientToasts;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_410;
import net.minecraft.class_442;

/**
 * Client-side wiring for the updater: the settings hook, the per-tick notice/toast drain,
 * the rollback crash-report dialog, and shutdown.
 */
public final class BrisarixUpdater {
    /**
     * Both flags last for the whole process: startup is reported once, and the rollback question
     * is asked at most once per run.
     */
    private static boolean started;
    private static boolean asked;

    private BrisarixUpdater() {}

    /** Registers the client hooks; any failure leaves the updater disabled. */
    public static void install() {
        try {
            // The lambda reads the setting on every call, so each call sees its current value.
            UpdaterPreLaunch.enabled = () -> Brisarix.clientSettings().automaticUpdates().getValue();
            ClientTickEvents.END_CLIENT_TICK.register(BrisarixUpdater::tick);
            ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
                Updater updater = UpdaterPreLaunch.updater;
                if (updater != null) {
                    updater.stopping();
                }
            });
        } catch (Throwable t) {
            UpdaterPreLaunch.LOGGER.warn("Brisarix updater disabled", t);
        }
    }

    public static void checkSoon() {
        Updater updater = UpdaterPreLaunch.updater;
        if (updater != null) {
            updater.requestCheck();
        }
    }

    /** A verified update is staged and ready to install on exit. */
    public static boolean updateReady() {
        Updater updater = UpdaterPreLaunch.updater;
        return updater != null && updater.updateReady();
    }

    /** Quits cleanly so the staged update can be installed after exit. */
    public static void quitToInstall() {
        class_310.method_1551().method_1592();
    }

    private static void tick(class_310 client) {
        Updater updater = UpdaterPreLaunch.updater;
        if (updater == null || client.method_18506() != null) {
            return;
        }

        // Report startup once the title screen or a world is reached.
        if (!started && (client.field_1755 instanceof class_442 || client.field_1687 != null)) {
            started = true;
            updater.started();
        }

        String[] notice;
        // Each notice is {kind, title, body}. All queued notices are shown in one tick, and an
        // unknown kind is shown as INFO.
        while ((notice = UpdaterPreLaunch.NOTICES.poll()) != null) {
            ClientToasts.Kind kind = switch (notice[0]) {
                case "update", "rollback" -> ClientToasts.Kind.UPDATE;
                case "warn" -> ClientToasts.Kind.WARNING;
                default -> ClientToasts.Kind.INFO;
            };
            ClientToasts.show(kind, class_2561.method_43470(notice[1]), class_2561.method_43470(notice[2]));
        }

        // The one rollback question: after answering, return to the title screen.
        if (started && !asked && client.field_1755 instanceof class_442 title) {
            updater.rollbackAwaitingConsent().ifPresent(report -> {
                // Set before the dialog opens, so the same report is not asked about again even if
                // it stays available.
                asked = true;
                // The callback receives the button choice, then reopens the same screen instance
                // the question was asked from.
                client.method_1507(new class_410(send -> {
                    updater.sendRollbackReport(send);
                    client.method_1507(title);
                },
                        class_2561.method_43470("Send the crash log?"),
                        class_2561.method_43470(report.failedVersion() + " failed to start, so you're back on "
                                + report.restoredVersion() + ". Send its crash log to Brisarix so the fix comes faster? "
                                + "The log can include your Minecraft name and folder paths."),
                        class_2561.method_43470("Send"),
                        class_2561.method_43470("Don't send")));
            });
        }
    }
}
