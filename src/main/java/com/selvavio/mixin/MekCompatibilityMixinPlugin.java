/*
 * Checks, when the mixin config loads, that the Mekanism members and call sites one feature's
 * mixins depend on are present in the class bytecode, and then enables or disables that feature's
 * mixins as a group. onLoad picks the feature from the mixin package and tests each of its
 * Contracts against a ClassNode read by readClass. It records a result per contract in
 * CompatibilityStatus and stores one flag, which shouldApplyMixin returns for every mixin of the
 * config. The method, field and invocation factories build the contracts; each pairs a target
 * class and a readable label with a bytecode predicate. postApply later reports which mixins were
 * actually applied.
 */
package com.selvavio.mixin;

import com.selvavio.sync.compat.CompatibilityStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class MekCompatibilityMixinPlugin implements IMixinConfigPlugin {
    private static final Logger LOGGER = LogManager.getLogger("SelvaVio/Mixin");
    private static final String CHUNK_LOADER = "mekanism.common.tile.component.TileComponentChunkLoader";
    private static final String STABILIZER = "mekanism.common.tile.machine.TileEntityDimensionalStabilizer";
    private static final String TILE_UPDATEABLE = "mekanism.common.tile.base.TileEntityUpdateable";
    private static final String PACKET_UTILS = "mekanism.common.network.PacketUtils";
    private static final String NETWORK_REGISTRY = "mekanism.common.lib.transmitter.TransmitterNetworkRegistry";

    /**
     * Each entry mirrors a shadow or injection target used by that feature's mixins. A renamed
     * member, a changed descriptor or a changed static flag in Mekanism therefore fails the check
     * and disables the feature.
     */
    private static final Map<CompatibilityStatus.Feature, List<Contract>> CONTRACTS = Map.of(
        CompatibilityStatus.Feature.CHUNK_LOADING,
        List.of(
            field(CHUNK_LOADER, "tile", "Lmekanism/common/tile/base/TileEntityMekanism;", false),
            invocation(
                CHUNK_LOADER, "refreshChunkTickets",
                "(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;Z)V",
                "mekanism/common/tile/component/TileComponentChunkLoader", "canOperate", "()Z"
            ),
            method(
                CHUNK_LOADER, "registerChunkTickets",
                "(Lnet/minecraft/server/level/ServerLevel;)V", false
            ),
            method(
                CHUNK_LOADER, "releaseChunkTickets",
                "(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;)V", false
            ),
            invocation(
                STABILIZER, "onUpdateServer", "()Z",
                "mekanism/common/tile/machine/TileEntityDimensionalStabilizer", "canFunction", "()Z"
            )
        ),
        CompatibilityStatus.Feature.SYNC,
        List.of(
            method(
                TILE_UPDATEABLE, "sendUpdatePacket",
                "(Lnet/minecraft/world/level/block/entity/BlockEntity;)V", false
            ),
            method(
                PACKET_UTILS, "sendToAllTracking",
                "(Lmekanism/common/lib/transmitter/DynamicBufferedNetwork;"
                    + "[Lnet/minecraft/network/protocol/common/custom/CustomPacketPayload;)V", true
            ),
            field(NETWORK_REGISTRY, "networks", "Ljava/util/Set;", true)
        )
    );

    /**
     * Both fields are set only in onLoad, which Mixin calls before shouldApplyMixin. feature comes
     * from the package name; compatible is the flag shouldApplyMixin reads.
     */
    private CompatibilityStatus.Feature feature;
    private boolean compatible;

    @Override
    public void onLoad(String mixinPackage) {
        // Each plugin instance serves one mixin config, so the package name decides which contract
        // list applies. An unrecognised package aborts loading rather than skipping the checks.
        feature = switch (mixinPackage) {
            case "com.selvavio.mixin" -> CompatibilityStatus.Feature.CHUNK_LOADING;
            case "com.selvavio.sync.mixin" -> CompatibilityStatus.Feature.SYNC;
            default -> throw new IllegalArgumentException("Unknown SelvaVio mixin package: " + mixinPackage);
        };

        // classes caches parsed nodes, so the four contracts on TileComponentChunkLoader read it
        // once. unavailable remembers classes that failed to read, so they are not retried.
        // results keeps contract order for the log.
        Map<String, ClassNode> classes = new HashMap<>();
        Map<String, Exception> unavailable = new HashMap<>();
        Map<String, String> results = new LinkedHashMap<>();
        boolean matches = true;
        for (Contract contract : CONTRACTS.get(feature)) {
            ClassNode target = classes.get(contract.className());
            if (target == null && !unavailable.containsKey(contract.className())) {
                try {
                    target = readClass(contract.className());
                    classes.put(contract.className(), target);
                } catch (Exception failure) {
                    unavailable.put(contract.className(), failure);
                }
            }
            // Looked up again so that a read failure from an earlier contract on the same class is
            // reused. The predicate only runs when failure is null, so it never receives a null
            // node.
            Exception failure = unavailable.get(contract.className());
            boolean matched = failure == null && contract.matches().test(target);
            // Each label maps to MATCH, MISSING, or UNAVAILABLE followed by the exception's simple
            // name. For example, a class with no resource gives UNAVAILABLE:IOException.
            results.put(
                contract.label(),
                failure == null ? matched ? "MATCH" : "MISSING"
                    : "UNAVAILABLE:" + failure.getClass().getSimpleName()
            );
            // A single unmatched or unavailable contract turns off the whole feature. The loop
            // still runs to the end, so every contract gets a result.
            matches &= matched;
        }
        compatible = matches;
        String summary = matches
            ? "MIXIN_CALL_CHAIN_COMPATIBLE"
            : "MIXIN_CALL_CHAIN_INCOMPATIBLE_PASS_THROUGH";
        // The overall verdict and the per-contract results are published here, during onLoad, so
        // they exist before any mixin of this config is applied.
        CompatibilityStatus.completeCheck(feature, matches, summary, results);
        if (matches) {
            LOGGER.info("Mekanism {} Mixin method/call-chain contracts match; its mixins are enabled.",
                feature.id());
        } else {
            LOGGER.error("Mekanism {} Mixin method/call-chain contracts do not match; "
                + "only that SelvaVio feature is disabled/pass-through. Results: {}", feature.id(), results);
        }
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    /**
     * The answer is the same for every target and mixin, so the feature's mixins apply all
     * together or not at all.
     */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return compatible;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // Records only the simple class name, e.g.
        // "com.selvavio.mixin.TileComponentChunkLoaderMixin" becomes
        // "TileComponentChunkLoaderMixin", the same form passed to markHit.
        CompatibilityStatus.markApplied(mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1));
    }

    /**
     * Reads the class file as a resource from this plugin's loader instead of loading the class,
     * so the Mekanism target is not defined before its mixins run. A missing resource becomes an
     * IOException.
     */
    private static ClassNode readClass(String className) throws IOException {
        String resource = className.replace('.', '/') + ".class";
        try (InputStream stream = MekCompatibilityMixinPlugin.class.getClassLoader().getResourceAsStream(resource)) {
            if (stream == null) throw new IOException("Class resource not found: " + resource);
            ClassNode target = new ClassNode();
            // Frames and debug info are skipped because only names, descriptors, access flags and
            // instructions are checked.
            new ClassReader(stream).accept(target, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
            return target;
        }
    }

    /**
     * A method matches only if its name and descriptor are identical and its static flag equals
     * expectedStatic. An instance method found where a static one was expected counts as MISSING.
     */
    private static Contract method(
        String className, String methodName, String descriptor, boolean expectedStatic
    ) {
        String label = simpleName(className) + "#" + methodName + descriptor;
        return new Contract(className, label, target -> target.methods.stream()
            .anyMatch(method -> method.name.equals(methodName)
                && method.desc.equals(descriptor) && isStatic(method.access) == expectedStatic));
    }

    private static Contract field(
        String className, String fieldName, String descriptor, boolean expectedStatic
    ) {
        // For example, this gives
        // "TileComponentChunkLoader#tile:Lmekanism/common/tile/base/TileEntityMekanism;".
        String label = simpleName(className) + "#" + fieldName + ":" + descriptor;
        return new Contract(className, label, target -> target.fields.stream()
            .anyMatch(field -> field.name.equals(fieldName)
                && field.desc.equals(descriptor) && isStatic(field.access) == expectedStatic));
    }

    /**
     * Passes if any method with the given name and descriptor contains a call to exactly
     * invokedOwner, invokedName and invokedDescriptor. This is the call an INVOKE injection point
     * looks for.
     */
    private static Contract invocation(
        String className, String methodName, String methodDescriptor,
        String invokedOwner, String invokedName, String invokedDescriptor
    ) {
        // invokedOwner is a slash-separated internal name. Converting it to dots lets simpleName
        // cut after the last dot, so mekanism/common/tile/machine/TileEntityDimensionalStabilizer
        // becomes TileEntityDimensionalStabilizer.
        String label = simpleName(className) + "#" + methodName + methodDescriptor
            + " -> " + simpleName(invokedOwner.replace('/', '.')) + "#"
            + invokedName + invokedDescriptor;
        return new Contract(className, label, target -> target.methods.stream()
            .filter(method -> method.name.equals(methodName) && method.desc.equals(methodDescriptor))
            .anyMatch(method -> invokes(method, invokedOwner, invokedName, invokedDescriptor)));
    }

    private static boolean invokes(
        MethodNode method, String owner, String name, String descriptor
    ) {
        // Scans every instruction in order. MethodInsnNode covers virtual, static, special and
        // interface calls, and the owner must match exactly, so a call compiled against a subclass
        // owner does not count.
        for (AbstractInsnNode instruction = method.instructions.getFirst();
             instruction != null; instruction = instruction.getNext()) {
            if (instruction instanceof MethodInsnNode invocation
                && invocation.owner.equals(owner) && invocation.name.equals(name)
                && invocation.desc.equals(descriptor)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isStatic(int access) {
        return (access & Opcodes.ACC_STATIC) != 0;
    }

    /**
     * "a.b.C" gives "C". A name without a dot comes back whole, because lastIndexOf returns -1.
     */
    private static String simpleName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    private record Contract(String className, String label, Predicate<ClassNode> matches) {}
}
