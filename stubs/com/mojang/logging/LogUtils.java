/* Stand-in (skeleton): to be written from the mod's callers. */
package com.mojang.logging;

public class LogUtils {
}
