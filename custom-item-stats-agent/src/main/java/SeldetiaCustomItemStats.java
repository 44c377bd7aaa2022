/*
 * Rewrites RuneLite's ItemManager as it loads so that the value fetched by each getItemStats
 * variant passes through overrideStats before it is used. premain checks the realm system
 * property, reads the JSON metadata file named by the agent argument and registers the
 * transformer, which hands only ItemManager to rewrite. At run time overrideStats parses the
 * metadata once per class loader with the client's own Gson. It returns cached custom stats when
 * an item's configured name matches the client's name for it, and otherwise returns the original
 * value.
 */
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class SeldetiaCustomItemStats {
	private static String metadata;
	/**
	 * Parsed metadata root for each class loader, so the Gson and RuneLite types always come from
	 * the loader that owns the manager.
	 */
	private static final Map<ClassLoader, Map<?, ?>> DOCUMENTS = new ConcurrentHashMap<>();
	/**
	 * Converted stats keyed by the loader's identity hash and the item id, for example
	 * "12345:4151".
	 */
	private static final Map<String, Object> STATS = new ConcurrentHashMap<>();
	/**
	 * Makes sure only the first failure is printed; later failures fall back without a message.
	 */
	private static boolean warned;

	public static void premain(String args, Instrumentation instrumentation) throws Exception {
		if (!"seldetia-official-alpha".equals(System.getProperty("seldetia.customItemStats.realm"))) {
			throw new IllegalArgumentException("Custom stats agent requires explicit Seldetia alpha realm selection");
		}
		// A missing or unreadable file throws here and stops startup.
		metadata = Files.readString(Path.of(args));
		instrumentation.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
									 ProtectionDomain domain, byte[] classfileBuffer) {
				if (!className.equals("net/runelite/client/game/ItemManager")) {
					// Returning null leaves every other class unchanged.
					return null;
				}

				return rewrite(classfileBuffer);
			}
		});
	}

	static byte[] rewrite(byte[] classfileBuffer) {
		ClassNode classNode = new ClassNode();
		new ClassReader(classfileBuffer).accept(classNode, 0);
		int methods = 0;

		for (MethodNode methodNode : classNode.methods) {
			if (!methodNode.name.equals("getItemStats")
					|| !Set.of(
					"(I)Lnet/runelite/client/game/ItemStats;",
					"(IZ)Lnet/runelite/http/api/item/ItemStats;"
			).contains(methodNode.desc)) {
				continue;
			}

			int lookups = 0;

			for (AbstractInsnNode instruction : methodNode.instructions.toArray()) {
				// Map.get leaves its result on the stack. The patch pushes local 0, which is this,
				// and local 1, which is the int id in both descriptors. overrideStats then takes
				// all three and its return value replaces the lookup result.
				if (instruction instanceof MethodInsnNode call && call.owner.equals("java/util/Map")
						&& call.name.equals("get") && call.desc.equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
					// Pass the looked-up value, the manager and the item id to overrideStats
					InsnList patch = new InsnList();
					patch.add(new VarInsnNode(Opcodes.ALOAD, 0));
					patch.add(new VarInsnNode(Opcodes.ILOAD, 1));
					patch.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "SeldetiaCustomItemStats",
							"overrideStats", "(Ljava/lang/Object;Ljava/lang/Object;I)Ljava/lang/Object;", false));
					methodNode.instructions.insert(instruction, patch);
					lookups++;
				}
			}

			// Each method must have exactly one lookup, so a changed method body fails loudly
			// instead of being patched in the wrong place.
			if (lookups != 1) {
				throw new IllegalStateException("Unsupported ItemManager stats lookup shape");
			}

			methods++;
		}

		if (methods != 2) {
			throw new IllegalStateException("Expected both RuneLite item stat APIs");
		}

		// COMPUTE_MAXS recomputes the maximum stack depth, which the patch raises by two.
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		classNode.accept(writer);
		return writer.toByteArray();
	}

	public static Object overrideStats(Object original, Object manager, int itemId) {
		try {
			ClassLoader loader = manager.getClass().getClassLoader();
			Class<?> gsonType = Class.forName("com.google.gson.Gson", true, loader);
			Object gson = gsonType.getConstructor().newInstance();
			var root = DOCUMENTS.get(loader);

			if (root == null) {
				root = (Map<?, ?>) gsonType.getMethod("fromJson", String.class, Class.class)
						.invoke(gson, metadata, Map.class);
				// Gson reads JSON numbers into a Map as doubles, hence intValue. A missing schema
				// throws NullPointerException, which the catch below handles.
				if (((Number) root.get("schema")).intValue() != 1
						|| !"seldetia-official-alpha".equals(root.get("realm"))) {
					throw new IllegalArgumentException("Metadata schema/realm mismatch");
				}
				DOCUMENTS.put(loader, root);
			}

			var item = (Map<?, ?>) ((Map<?, ?>) root.get("items")).get(Integer.toString(itemId));
			if (item == null) {
				// Items without an entry keep their normal stats.
				return original;
			}
			Object composition = manager.getClass()
					.getMethod("getItemComposition", int.class).invoke(manager, itemId);
			Class<?> compositionType = Class.forName("net.runelite.api.ItemComposition", false, loader);
			Object officialName = compositionType.getMethod("getName").invoke(composition);
			if (!Objects.equals(item.get("name"), officialName)) {
				return original;
			}

			String key = System.identityHashCode(loader) + ":" + itemId;
			Object stats = STATS.get(key);
			if (stats == null) {
				// Round-trips the stats subtree through JSON so Gson can build an ItemStats of the
				// loader's own class.
				String statsJson = (String) gsonType.getMethod("toJson", Object.class)
						.invoke(gson, item.get("stats"));
				stats = gsonType.getMethod("fromJson", String.class, Class.class).invoke(
						gson,
						statsJson,
						Class.forName("net.runelite.client.game.ItemStats", false, loader)
				);
				STATS.put(key, stats);
			}

			return stats;
		} catch (ReflectiveOperationException | RuntimeException ex) {
			// Any reflective or runtime failure returns the original value, so the stat lookup
			// keeps its normal result.
			if (!warned) {
				warned = true;
				System.err.println("Seldetia custom equipment stats unavailable: " + ex.getClass().getSimpleName());
			}
			return original;
		}
	}
}
