package org.cocos2dx.lua;

import android.media.MediaDrm;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's DRM module, which Robolectric's host lacks: a Widevine session whose
 * deviceUniqueId is this host device's fixed id.
 */
@Implements(MediaDrm.class)
public class ShadowWidevineDrm {
	@Implementation
	protected void __constructor__(UUID uuid) {
	}

	@Implementation
	protected byte[] getPropertyByteArray(String propertyName) {
		return "robolectric-device".getBytes(StandardCharsets.UTF_8);
	}

	@Implementation
	protected void close() {
	}
}
