/* Stand-in for Simple Voice Chat's plugin annotation: marks the class the host instantiates and
 * starts as a voice chat plugin (see de.maxhenkel.voicechat.Voicechat.start). */
package de.maxhenkel.voicechat.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ForgeVoicechatPlugin {
}
