/*
 * Stand-in for Mojang's MinecraftSessionService: looks up player profiles on the session server.
 * The host has no session server, so every lookup answers "not found" (null), as an offline
 * game does.
 */
package com.mojang.authlib.minecraft;

import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.UUID;

public class MinecraftSessionService {
    public ProfileResult fetchProfile(UUID id, boolean requireSecure) {
        return null;
    }
}
