/*
 * Factory for Command results. buildSuccess stamps meta code 0 with message "ok", and build adds
 * an extra map on top of that success meta. buildError stamps the caller's code and message and
 * leaves extra unset.
 */
package com.lanbero.gamesdk.common.utils;

import com.lanbero.gamesdk.common.Command;

import java.util.Map;

public class CommandUtil {

    public static Command build(String command, Map extra) {
        Command cmd = buildSuccess(command);
        cmd.extra = extra;
        return cmd;
    }

    public static Command buildSuccess(String command) {
        Command cmd = new Command(command);
        cmd.meta = new Command.CommandMeta(0, "ok");
        return cmd;
    }

    public static Command buildError(String command, int code, String msg) {
        Command cmd = new Command(command);
        cmd.meta = new Command.CommandMeta(code, msg);
        return cmd;
    }

}
