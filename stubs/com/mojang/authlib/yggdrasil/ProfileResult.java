/* Stand-in for Mojang's ProfileResult: the answer of a profile lookup. */
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;

public record ProfileResult(GameProfile profile) {
}
