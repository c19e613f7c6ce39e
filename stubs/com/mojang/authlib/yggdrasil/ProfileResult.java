/* Stand-in (skeleton): to be written from the mod's callers. */
package com.mojang.authlib.yggdrasil;

public class ProfileResult {
}
