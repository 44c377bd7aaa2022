/*
 * Checks a Java agent whose premain registers a class transformer that rewrites the client's
 * ItemManager so both getItemStats overloads can answer from a metadata JSON file. patchedManager
 * runs premain with a proxy Instrumentation that captures the transformer, then defines
 * ItemManager from its bytes through that transformer in a private class loader. assertStats calls
 * both overloads on the result by reflection. Results are compared with an untransformed
 * ItemManager, and the failure cases are a missing realm property, an unsupported schema and a
 * class without the expected lookup shape.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import net.runelite.client.game.ItemManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeldetiaCustomItemStatsTest {

	/**
	 * System property that patchedManager sets to the realm named in METADATA; with it cleared,
	 * premain throws.
	 */
	private static final String REALM = "seldetia.customItemStats.realm";
	private static final String METADATA = "{\"schema\": 1, \"realm\": \"seldetia-official-alpha\", \"items\": {"
			+ "\"1205\": {\"name\": \"Bronze dagger\", \"stats\": {\"weight\": 0.5, \"attackBonus\": 40, \"strengthBonus\": 30}},"
			+ "\"841\": {\"name\": \"Longbow\", \"stats\": {\"weight\": 9, \"attackBonus\": 80, \"strengthBonus\": 10}}}}";

	@TempDir
	Path dir;

	@Test
	void matchingItemsGetTheMetadataStatsFromBothMethods() throws Exception {
		Object manager = patchedManager(METADATA);
		// Item 1205 takes the weight, attack and strength values written in METADATA.
		assertStats("weight=0.5 attackBonus=40 strengthBonus=30", manager, 1205);
		ItemManager client = new ItemManager();
		// 841 is listed under another name, 1191 not at all.
		for (int itemId : new int[] {841, 1191}) {
			// The expected text comes from an ItemManager loaded normally, so these items keep the
			// client's own stats.
			assertStats(client.getItemStats(itemId).toString(), manager, itemId);
		}
	}

	@Test
	void refusesAnotherRealmBadMetadataAndOtherLookupShapes() throws Exception {
		// Cleared here because patchedManager leaves the property set, and the other test may run
		// first.
		System.clearProperty(REALM);
		// The Instrumentation is null, so this passes only if premain rejects the missing realm
		// with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> SeldetiaCustomItemStats.premain("unused.json", null));

		Object manager = patchedManager(METADATA.replace("\"schema\": 1", "\"schema\": 2"));
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream standardErr = System.err;
		// Capture starts only after premain has already run for schema 2, so the assertion below
		// passes only if the patched lookups print the message, and exactly once over all items.
		System.setErr(new PrintStream(err, true));
		try {
			ItemManager client = new ItemManager();
			for (int itemId : client.getItemIds()) {
				assertStats(client.getItemStats(itemId).toString(), manager, itemId);
			}
		} finally {
			System.setErr(standardErr);
		}
		assertEquals("Seldetia custom equipment stats unavailable: IllegalArgumentException", err.toString().strip());

		byte[] noLookup = SeldetiaCustomItemStatsTest.class.getResourceAsStream("SeldetiaCustomItemStatsTest$NoLookup.class")
				.readAllBytes();
		// NoLookup declares both getItemStats signatures, yet rewrite must refuse its bytes with
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> SeldetiaCustomItemStats.rewrite(noLookup));
	}

	static final class NoLookup {
		net.runelite.client.game.ItemStats getItemStats(int itemId) {
			return null;
		}

		net.runelite.http.api.item.ItemStats getItemStats(int itemId, boolean allowNote) {
			return null;
		}
	}

	/** Both getItemStats methods give the expected stats. */
	private static void assertStats(String expected, Object manager, int itemId) throws Exception {
		// Reflection is needed because the patched class comes from another loader and is not the
		// ItemManager this test compiles against.
		assertEquals(expected, manager.getClass().getMethod("getItemStats", int.class).invoke(manager, itemId).toString());
		assertEquals(expected, manager.getClass().getMethod("getItemStats", int.class, boolean.class)
				.invoke(manager, itemId, true).toString());
	}

	/** Runs premain, then loads the client's ItemManager in a fresh class loader through the transformer. */
	private Object patchedManager(String metadata) throws Exception {
		// One-element array, so the proxy's lambda can hand the registered transformer back to
		// this method.
		ClassFileTransformer[] transformer = new ClassFileTransformer[1];
		// Every call on this proxy stores its first argument as the transformer, so premain is
		// expected to make one such registration call.
		Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {Instrumentation.class}, (proxy, method, args) -> transformer[0] = (ClassFileTransformer) args[0]);
		System.setProperty(REALM, "seldetia-official-alpha");
		SeldetiaCustomItemStats.premain(Files.writeString(dir.resolve("metadata.json"), metadata).toString(), instrumentation);
		// Only ItemManager is defined here; every other class comes from the parent, so ItemStats
		// is shared and toString results compare directly.
		ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals(ItemManager.class.getName())) {
					return super.loadClass(name, resolve);
				}
				// Checking findLoadedClass under the lock keeps a second request from defining the
				// class twice, which defineClass would reject.
				synchronized (this) {
					Class<?> loaded = findLoadedClass(name);
					if (loaded != null) {
						return loaded;
					}
					try {
						byte[] bytes = getParent().getResourceAsStream(name.replace('.', '/') + ".class").readAllBytes();
						// The transformer gets the internal name with slashes and null for
						// classBeingRedefined, as on a first load.
						byte[] patched = transformer[0].transform(this, name.replace('.', '/'), null, null, bytes);
						return defineClass(name, patched, 0, patched.length);
					} catch (Exception e) {
						throw new ClassNotFoundException(name, e);
					}
				}
			}
		};
		return loader.loadClass(ItemManager.class.getName()).getConstructor().newInstance();
	}
}
