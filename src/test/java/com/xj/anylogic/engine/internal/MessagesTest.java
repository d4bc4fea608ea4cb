package com.xj.anylogic.engine.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

class MessagesTest {

	@Test
	void everyMessageIsLoadedFromTheBundle() throws Exception {
		for (Field f : Messages.class.getFields()) {
			if (!Modifier.isStatic(f.getModifiers()) || f.getType() != String.class)
				continue;
			String text = (String) f.get(null);
			assertNotNull(text, f.getName());
			assertFalse(text.startsWith("NLS missing message"), f.getName());
		}
	}
}
