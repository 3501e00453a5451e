package com.melsanor.vueframe;

/**
 * One queued script API call: the command code runCommand dispatches on, its arguments and the
 * method name reported to the status listener. The manager that queues it is passed along but not kept.
 */
class ScriptCommand {

    private final int command;

    private final Object[] args;

    private final String commandName;

    ScriptCommand(ScriptManager manager, int command, Object[] args, String commandName) {
        this.command = command;
        this.args = args;
        this.commandName = commandName;
    }

    int getCommand() {
        return command;
    }

    /**
     * Returned as stored, not copied, so changes a caller makes show in this command.
     */
    Object[] getArgs() {
        return args;
    }

    String getCommandName() {
        return commandName;
    }
}
