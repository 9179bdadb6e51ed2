// Part of the stand-in host: applies the mod's mixins the plain way, as the loaders would.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reads the mixin configs a mod names and, for each {@code @Inject(at = @At("RETURN"))} handler, calls it
 * when the stand-in target method returns. {@code @Mixin} is kept in the class file only, so the
 * annotations are read with ASM; a mixin class is abstract, so each is given a tiny generated subclass to call it on.
 */
public final class Mixins {
    private record Hook(Class<?> target, String method, Object mixin, Method handler, boolean cancellable) {}

    private static final List<Hook> HOOKS = new ArrayList<>();
    private static final Map<Class<?>, Object> INSTANCES = new HashMap<>();

    private Mixins() {}

    /** Forgets the last server's mixins. */
    static void clear() { HOOKS.clear(); }

    /** Applies the mixins one config on the classpath lists. */
    static void load(String config) throws ReflectiveOperationException, IOException {
        JsonObject json = json(config);
        String pkg = json.get("package").getAsString();
        for (String side : List.of("mixins", "server")) {
            if (!json.has(side)) continue;
            for (JsonElement name : json.getAsJsonArray(side)) apply(Class.forName(pkg + "." + name.getAsString()));
        }
    }

    /** A JSON object file on the classpath, such as a mixin config or fabric.mod.json. */
    static JsonObject json(String resource) throws IOException {
        try (InputStream in = Mixins.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IOException("no " + resource + " on the classpath");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static void apply(Class<?> mixin) throws ReflectiveOperationException, IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = mixin.getClassLoader().getResourceAsStream(mixin.getName().replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<Class<?>> targets = new ArrayList<>();
        for (Object t : list(value(annotation(node.invisibleAnnotations, "Mixin"), "value")))
            targets.add(Class.forName(((Type) t).getClassName()));
        for (MethodNode m : node.methods) {
            AnnotationNode inject = annotation(m.visibleAnnotations, "Inject");
            if (inject == null) continue;
            boolean atReturn = false;
            for (Object at : list(value(inject, "at"))) atReturn |= "RETURN".equals(value((AnnotationNode) at, "value"));
            if (!atReturn) continue;
            Method handler = handler(mixin, m);
            boolean cancellable = Boolean.TRUE.equals(value(inject, "cancellable"));
            for (Class<?> target : targets)
                for (Object method : list(value(inject, "method")))
                    HOOKS.add(new Hook(target, (String) method, instance(mixin), handler, cancellable));
        }
    }

    /**
     * Called by a stand-in method as it returns: runs each listed mixin's
     * {@code @Inject(at = @At("RETURN"))} handler for that method and gives back the value they leave.
     */
    public static <R> R atReturn(Class<?> target, String method, R value, Object... args) {
        for (Hook hook : HOOKS) {
            if (hook.target() != target || !hook.method().equals(method)) continue;
            CallbackInfoReturnable<R> cir = new CallbackInfoReturnable<>(method, hook.cancellable(), value);
            Object[] all = new Object[args.length + 1];
            System.arraycopy(args, 0, all, 0, args.length);
            all[args.length] = cir;
            try {
                hook.handler().invoke(hook.mixin(), all);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("mixin " + hook.handler() + " failed", e);
            }
            value = cir.getReturnValue();
        }
        return value;
    }

    private static Method handler(Class<?> mixin, MethodNode m) {
        for (Method method : mixin.getDeclaredMethods()) {
            if (method.getName().equals(m.name) && Type.getMethodDescriptor(method).equals(m.desc)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new IllegalStateException("no method " + m.name + m.desc + " in " + mixin);
    }

    /** One instance of the abstract mixin class, through a subclass made for it. */
    private static Object instance(Class<?> mixin) throws ReflectiveOperationException {
        Object made = INSTANCES.get(mixin);
        if (made != null) return made;
        String superName = Type.getInternalName(mixin);
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V21, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, superName + "$Applied", null, superName, null);
        MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(1, 1);
        init.visitEnd();
        cw.visitEnd();
        Class<?> applied = MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(cw.toByteArray());
        made = applied.getDeclaredConstructor().newInstance();
        INSTANCES.put(mixin, made);
        return made;
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String simpleName) {
        if (annotations == null) return null;
        for (AnnotationNode a : annotations) if (a.desc.endsWith("/" + simpleName + ";")) return a;
        return null;
    }

    private static Object value(AnnotationNode a, String name) {
        if (a == null || a.values == null) return null;
        for (int i = 0; i < a.values.size(); i += 2) if (a.values.get(i).equals(name)) return a.values.get(i + 1);
        return null;
    }

    private static List<?> list(Object value) {
        return value == null ? List.of() : value instanceof List<?> l ? l : List.of(value);
    }
}
