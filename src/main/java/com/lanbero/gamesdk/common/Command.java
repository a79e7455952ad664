package com.lanbero.gamesdk.common;

import java.util.Map;

/**
 * A request or reply between the game and the SDK: the action name, its data and, on replies, the
 * meta with the result code (0 is success). Written and read as JSON by Jackson.
 */
public class Command {
    public String action;
    /**
     * Kept as a raw Map so Jackson can fill in any JSON object; read its values through SafeMap,
     * since their types vary.
     */
    public Map extra;
    public CommandMeta meta;

    /**
     * Jackson needs these no-argument constructors to build commands and metas.
     */
    public Command() {
    }

    public Command(String action) {
        this.action = action;
    }

    public static class CommandMeta {
        public int errCode;
        public String errMsg;

        public CommandMeta() {
        }

        public CommandMeta(int errCode, String errMsg) {
            this.errCode = errCode;
            this.errMsg = errMsg;
        }
    }
}
