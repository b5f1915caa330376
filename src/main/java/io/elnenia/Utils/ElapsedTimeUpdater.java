/*
 * Each run formats the time since service.recordingStartTime as H:MM:SS, broadcasts it, then
 * reposts itself on service.handler 1000 ms later, so one post keeps it ticking every second.
 */
package io.elnenia.Utils;

class ElapsedTimeUpdater implements Runnable {
    private final int intervalMs = 1000;
    final KarzService service;

    ElapsedTimeUpdater(KarzService karzService) {
        service = karzService;
    }

    @Override
    public void run() {
        String timeString = KarzUtils.formatDuration((System.currentTimeMillis() - service.recordingStartTime) / 1000L);
        service.broadcastEvent("my-event-FromService", "tvTime", timeString);
        service.handler.postDelayed(this, intervalMs); // repeat
    }
}
