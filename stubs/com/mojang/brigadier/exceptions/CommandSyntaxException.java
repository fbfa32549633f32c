// Stand-in for Brigadier's CommandSyntaxException: a command line that cannot run, with a readable message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
