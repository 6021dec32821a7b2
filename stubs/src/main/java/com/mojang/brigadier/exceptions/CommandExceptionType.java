// Stand-in for Mojang's Brigadier library (not the real one): marks a kind of command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
