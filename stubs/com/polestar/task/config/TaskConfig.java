// Stand-in for the task/reward SDK's (com.polestar.task) switches, which the app sets at start.
package com.polestar.task.config;

public final class TaskConfig {
    public static boolean enabled;
    public static boolean debug;

    private TaskConfig() {
    }
}
