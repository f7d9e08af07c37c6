/*
 * Annotation processor that generates C++ header text wrapping Java classes for JNI calls, one
 * header per class that contains a CallByNative element, written to gen/jni/jni. It keeps one
 * StringBuilder per enclosing class in content. The first time a class is seen, its builder gets a
 * header with a Create factory and a stub for each public constructor. Each public annotated
 * member then adds a stub, and each round adds a footer with helpers and a cached class lookup.
 * footer_start records where each footer begins, so a later round can cut it off, add stubs and
 * close the class again. flush rewrites every collected header at the end of each round that had
 * annotations.
 */
package io.agora.utils.processor;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;

@SupportedAnnotationTypes("io.agora.utils.annotations.CallByNative")
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class Processor extends AbstractProcessor {
    /**
     * Assigned in init; the footer and signature code use its element and type utilities to get
     * binary names and erasures.
     */
    private ProcessingEnvironment processingEnv = null;
    /**
     * Keyed by the enclosing class's qualified name, which flush also turns into the file name.
     */
    private HashMap<String, StringBuilder> content = new HashMap<>();
    /**
     * Null when gen/jni/log can't be opened, in which case log writes nothing.
     */
    private FileWriter logger = null;
    private int function_index = 0;
    private HashMap<String, Integer> footer_start = new HashMap<>();

    /**
     * Write errors are swallowed. Flushing after each line keeps the log current even if
     * processing stops early.
     */
    private void log(String value) {
        if (logger == null) {
            return;
        }
        try {
            logger.append(value).append("\n");
            logger.flush();
        } catch (Exception e) {}
    }

    private void appendLine(StringBuilder builder, String out) {
        builder.append(out).append("\n");
    }

    /**
     * Dots in the qualified name become underscores, so com.x.Foo is written to
     * gen/jni/jni/com_x_Foo.h, replacing any earlier content. The path is relative to the working
     * directory. A file that fails is skipped, and the rest are still written.
     */
    private void flush() {
        for (Map.Entry<String, StringBuilder> entry: content.entrySet()) {
            FileWriter writer = null;
            try {
                String filename = entry.getKey().replace(".", "_");
                File file = new File("gen/jni/jni/" + filename + ".h");
                writer = new FileWriter(file, false);
                writer.append(entry.getValue().toString());
                writer.flush();
                writer.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void init(ProcessingEnvironment processingEnv) {
        this.processingEnv = processingEnv;
        File dir = new File("gen/jni/jni");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File("gen/jni/log");
        try {
            this.logger = new FileWriter(file, false);
        } catch (Exception e) {
            this.logger = null;
        }
    }

    /**
     * Returning true claims the annotation, so no other processor sees it. A later round with no
     * annotations returns early and never writes a footer a second time. The last round closes the
     * log.
     */
    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnvironment) {
        if (roundEnvironment.processingOver() && logger != null) {
            try {
                logger.close();
            } catch (Exception e) {}
        }
        if (annotations.size() == 0) {
            return true;
        }
        // A header closed in an earlier round loses its footer, so that new stubs go inside the
        // class.
        for (Map.Entry<String, Integer> entry : footer_start.entrySet()) {
            content.get(entry.getKey()).setLength(entry.getValue());
        }

        for (TypeElement annotation: annotations) {
            Set<? extends Element> elements = roundEnvironment.getElementsAnnotatedWith(annotation);
            for (Element element: elements) {
                // The annotated element must sit directly inside a type, or this cast throws. Its
                // enclosing class decides which header receives the stub.
                String qualifiedName = ((TypeElement) element.getEnclosingElement()).getQualifiedName().toString();
                // Header and constructor stubs are made only once per class, when its first
                // annotated member is met, in whatever round that happens.
                if (!content.containsKey(qualifiedName)) {
                    StringBuilder builder = new StringBuilder();
                    generateFileHeader(builder, qualifiedName);
                    content.put(qualifiedName, builder);
                    // Generate constructor of the class
                    for (Element e: ((TypeElement)element.getEnclosingElement()).getEnclosedElements()) {
                        // Constructors are visited whether or not they are annotated;
                        // generateJniFunctionStub drops the ones that aren't public.
                        if (e.getKind() != ElementKind.CONSTRUCTOR) {
                            continue;
                        }
                        generateJniFunctionStub(content.get(qualifiedName), annotation, element.getEnclosingElement(), e);
                    }
                }
                generateJniFunctionStub(content.get(qualifiedName), annotation, element.getEnclosingElement(), element);
            }
        }
        // Footers go onto every header collected so far, where each one starts is kept for the
        // next round.
        for (Map.Entry<String, StringBuilder> entry : content.entrySet()) {
            footer_start.put(entry.getKey(), entry.getValue().length());
            generateFileFooter(entry.getValue(), entry.getKey());
        }
        flush();
        return true;
    }

    /**
     * Takes the text after the last dot as the simple name, so io.x.Foo yields class JavaFoo
     * inside an anonymous namespace. Create returns nullptr if allocation, InstanceValid or
     * ClassValid fails. The class body is left open, to be closed by generateFileFooter.
     */
    private void generateFileHeader(StringBuilder builder, String qualifiedName) {
        appendLine(builder, "//");
        appendLine(builder, "// Agora Real Time Engagement");
        appendLine(builder, "// Created by auto jni tool, Please do NOT modify this file");
        appendLine(builder, "//");
        appendLine(builder, "");
        appendLine(builder, "#pragma once");
        appendLine(builder, "#include <jni.h>");
        appendLine(builder, "#include <memory>");
        appendLine(builder, "#include \"jni/ref.h\"");
        appendLine(builder, "#include \"jni/class.h\"");
        appendLine(builder, "#include \"jni/env.h\"");
        appendLine(builder, "#include \"jni/exception.h\"");
        appendLine(builder, "");
        String[] names = qualifiedName.split("[.]");
        appendLine(builder, "namespace {");
        appendLine(builder, "using namespace agora::utils::jni;");
        appendLine(builder, "");
        appendLine(builder, "class Java" + names[names.length - 1] + " {");

        appendLine(builder, " private:");
        appendLine(builder, "  Java" + names[names.length - 1] + "(const JavaLocalRef& obj): instance_(obj) {}");
        appendLine(builder, "");
        appendLine(builder, " public:");
        appendLine(builder, "  static std::unique_ptr<Java" + names[names.length - 1] + "> Create(const JavaLocalRef& obj) {");
        appendLine(builder, "    auto ret = std::unique_ptr<Java" + names[names.length - 1] + ">(new (std::nothrow) Java" + names[names.length - 1] + "(obj));");
        appendLine(builder, "    if (!ret) { return nullptr; }");
        appendLine(builder, "    if (!ret->InstanceValid()) { return nullptr; }");
        appendLine(builder, "    if (!ret->ClassValid()) { return nullptr; }");
        appendLine(builder, "    return ret;");
        appendLine(builder, "  }");
        appendLine(builder, "");
    }

    /**
     * Ends the class that generateFileHeader opened. It adds the InstanceValid and ClassValid
     * helpers that every Create calls, plus Obj, the instance_ member and GetClass. The lookup
     * string is the binary name with slashes, so a nested class a.B.C becomes a/B$C.
     */
    private void generateFileFooter(StringBuilder builder, String qualifiedName) {
        String[] names = qualifiedName.split("[.]");
        appendLine(builder, "");
        appendLine(builder, " public: // Helper functions");
        appendLine(builder, "  bool InstanceValid() {");
        appendLine(builder, "    return !instance_.NullOrEmpty();");
        appendLine(builder, "  }");
        appendLine(builder, "");
        appendLine(builder, "  static bool ClassValid() {");
        appendLine(builder, "    return !GetClass().NullOrEmpty();");
        appendLine(builder, "  }");
        appendLine(builder, "");
        appendLine(builder, "  JavaGlobalRef Obj() const {");
        appendLine(builder, "    return instance_;");
        appendLine(builder, "  }");
        appendLine(builder, "");
        appendLine(builder, " private:");
        appendLine(builder, "  JavaGlobalRef instance_;");
        appendLine(builder, "  static JavaGlobalRef& GetClass() {");
        appendLine(builder, "    static JavaGlobalRef class_ = JavaLocalRef::Null();");
        appendLine(builder, "    static bool initialized = false;");
        // initialized is set before the lookup in the generated code, so a lookup that fails is
        // not tried again.
        appendLine(builder, "    if (!initialized) {");
        appendLine(builder, "      initialized = true;");
        TypeElement theClass = processingEnv.getElementUtils().getTypeElement(qualifiedName);
        appendLine(builder, "      class_ = GetJavaClass(\"" + processingEnv.getElementUtils().getBinaryName(theClass).toString().replace(".", "/") + "\");");
        appendLine(builder, "    }");
        appendLine(builder, "    return class_;");
        appendLine(builder, "  }");
        appendLine(builder, "};");
        appendLine(builder, "}  // namespace ");
        appendLine(builder, "");
    }

    /**
     * JNI descriptor letters: long is J and boolean is Z. VOID is listed so that return types
     * resolve too.
     */
    private final static Map<TypeKind, String> javaPrimitive = new HashMap<>();
    static
    {
        javaPrimitive.put(TypeKind.BOOLEAN, "Z");
        javaPrimitive.put(TypeKind.BYTE, "B");
        javaPrimitive.put(TypeKind.CHAR, "C");
        javaPrimitive.put(TypeKind.DOUBLE, "D");
        javaPrimitive.put(TypeKind.FLOAT, "F");
        javaPrimitive.put(TypeKind.INT, "I");
        javaPrimitive.put(TypeKind.LONG, "J");
        javaPrimitive.put(TypeKind.SHORT, "S");
        javaPrimitive.put(TypeKind.VOID, "V");
    }

    /**
     * Native C types for primitives. Strings, arrays and other objects are missing here and go
     * through JavaLocalRef, jstring or jobject in generateNativeTypeSignature.
     */
    private final static Map<TypeKind, String> javaPrimitiveToNative = new HashMap<>();
    static {
        javaPrimitiveToNative.put(TypeKind.BOOLEAN, "jboolean");
        javaPrimitiveToNative.put(TypeKind.VOID, "void");
        javaPrimitiveToNative.put(TypeKind.SHORT, "jshort");
        javaPrimitiveToNative.put(TypeKind.BYTE, "jbyte");
        javaPrimitiveToNative.put(TypeKind.CHAR, "jchar");
        javaPrimitiveToNative.put(TypeKind.INT, "jint");
        javaPrimitiveToNative.put(TypeKind.LONG, "jlong");
        javaPrimitiveToNative.put(TypeKind.FLOAT, "jfloat");
        javaPrimitiveToNative.put(TypeKind.DOUBLE, "jdouble");
    }

    /**
     * Fills the type part of the Call...Method names; any kind missing here uses Object.
     */
    private final static Map<TypeKind, String> jniMethodType = new HashMap<>();
    static {
        jniMethodType.put(TypeKind.BOOLEAN, "Boolean");
        jniMethodType.put(TypeKind.VOID, "Void");
        jniMethodType.put(TypeKind.SHORT, "Short");
        jniMethodType.put(TypeKind.BYTE, "Byte");
        jniMethodType.put(TypeKind.CHAR, "Char");
        jniMethodType.put(TypeKind.INT, "Int");
        jniMethodType.put(TypeKind.LONG, "Long");
        jniMethodType.put(TypeKind.FLOAT, "Float");
        jniMethodType.put(TypeKind.DOUBLE, "Double");
    }

    /**
     * Increments the counter even for members it skips, then ignores anything not public. A
     * constructor becomes a Create overload plus a private constructor that calls NewObject under
     * the method name <init>. A static method calls CallStatic...Method on the class, and any
     * other method calls Call...Method on instance_. Each generated body stores its jmethodID in a
     * function-local static, so the ID is looked up only on the first call.
     */
    private void generateJniFunctionStub(StringBuilder builder, TypeElement annotation, Element theClass, Element theMethod) {
        function_index++;
        Set<Modifier> modifiers = theMethod.getModifiers();
        if (!modifiers.contains(Modifier.PUBLIC)) {
            return;
        }
        String className = ((TypeElement) theClass).getQualifiedName().toString();
        String[] names = className.split("[.]");
        className = names[names.length - 1];
        if (theMethod.getKind() == ElementKind.CONSTRUCTOR) {
            appendLine(builder, " public:");
            appendLine(builder, "  static std::unique_ptr<Java" + className + "> Create(" + generateNativeParametersSignature(theMethod) + ") {");
            appendLine(builder, "    auto ret = std::unique_ptr<Java" + className + ">(new (std::nothrow) Java" + className + "(" + generateNativeMethodParameterDefinition(theMethod, false) + "));");
            appendLine(builder, "    if (!ret) { return nullptr; }");
            appendLine(builder, "    if (!ret->InstanceValid()) { return nullptr; }");
            appendLine(builder, "    if (!ret->ClassValid()) { return nullptr; }");
            appendLine(builder, "    return ret;");
            appendLine(builder, "  }");
            appendLine(builder, "");
            appendLine(builder, " private:");
            // instance_ starts null and is then assigned from NewObject's result; Create checks it
            // through InstanceValid.
            appendLine(builder, "  " + generateNativeMethodSignature("Java" + className, theMethod, false) + " : instance_(JavaLocalRef::Null()) {");
        } else if (theMethod.getModifiers().contains(Modifier.STATIC)) {
            appendLine(builder, " public:");
            appendLine(builder, "  static " + generateNativeMethodSignature(theMethod.getSimpleName().toString(), theMethod, true) + " {");
        } else {
            appendLine(builder, " public:");
            appendLine(builder, "  " + generateNativeMethodSignature(theMethod.getSimpleName().toString(), theMethod, true) + " {");
        }
        appendLine(builder, "    JNIEnv* env = rte_jni_attach_current_thread();");
        appendLine(builder, "    ExceptionGuard ____guard(env);");
        // Constructors always end their descriptor in V, so Foo(int, String) gives
        // (ILjava/lang/String;)V.
        appendLine(builder, "    static const char kMethodSignature[] = \"" + generateMethodSignature(theMethod, theMethod.getKind() == ElementKind.CONSTRUCTOR) + "\";");
        appendLine(builder, "    static const char kMethodName[] = \"" + (theMethod.getKind() == ElementKind.CONSTRUCTOR ? "<init>" : theMethod.getSimpleName()) + "\";");
        appendLine(builder, "    static jmethodID method_id = nullptr;");
        if (theMethod.getKind() == ElementKind.CONSTRUCTOR) {
            appendLine(builder, generateJMethodPrepare(false));
            appendLine(builder, "    instance_ = JavaLocalRef(env->NewObject((jclass)GetClass().Get(), method_id" + generateNativeMethodParameterDefinition(theMethod, true) + "));");
        } else if (theMethod.getModifiers().contains(Modifier.STATIC)) {
            appendLine(builder, generateJMethodPrepare(true));
            // For a static int method the emitted line reads return
            // (jint)env->CallStaticIntMethod((jclass)GetClass().Get(), method_id, a).
            appendLine(builder, "    return " + generateNativeReturnTypeForCallMethod(theMethod) + "env->"+ generateNativeCallMethod(theMethod) +"((jclass)GetClass().Get(), method_id" + generateNativeMethodParameterDefinition(theMethod, true) + ");");
        } else {
            appendLine(builder, generateJMethodPrepare(false));
            appendLine(builder, "    return " + generateNativeReturnTypeForCallMethod(theMethod) + "env->"+ generateNativeCallMethod(theMethod) +"(instance_.Get(), method_id" + generateNativeMethodParameterDefinition(theMethod, true) + ");");
        }

        appendLine(builder, "  }");
        appendLine(builder, "");
    }

    /**
     * Uses GetStaticMethodID for static methods and GetMethodID otherwise. The block already ends
     * in a newline, so appendLine leaves a blank line after it.
     */
    private String generateJMethodPrepare(boolean isStaticMethod) {
        StringBuilder builder = new StringBuilder();
        builder.append("    if (method_id == nullptr) {\n");
        builder.append("      method_id = env->" + (isStaticMethod ? "GetStaticMethodID" : "GetMethodID") + "((jclass)GetClass().Get(), kMethodName, kMethodSignature);\n");
        builder.append("    }\n");
        return builder.toString();
    }

    private String generateNativeMethodSignature(String methodName, Element element, boolean hasReturnType) {
        ExecutableElement theMethod = (ExecutableElement)element;
        return (hasReturnType ? generateNativeTypeSignature(theMethod.getReturnType(), true) : "") + " " + methodName + "(" +generateNativeParametersSignature(element) +")";
    }

    private String generateMethodSignature(Element element, boolean isConstructor) {
        ExecutableElement theMethod = (ExecutableElement)element;
        StringBuilder builder = new StringBuilder("(");
        for (VariableElement params: theMethod.getParameters()) {
            builder.append(generateParameterSignature(params.asType()));
        }
        builder.append(')');
        if (!isConstructor) {
            builder.append(generateParameterSignature(theMethod.getReturnType()));
        } else {
            builder.append("V");
        }
        return builder.toString();
    }

    /**
     * Arrays recurse, so int[][] becomes [[I. Type variables take their erasure. The last branch
     * covers other kinds, using their printed name.
     */
    private String generateParameterSignature(TypeMirror type) {
        if (type.getKind() == TypeKind.ARRAY) {
            ArrayType arrayType = (ArrayType) type;
            TypeMirror componentType = arrayType.getComponentType();
            return "[" + generateParameterSignature(componentType);
        } else if (javaPrimitive.containsKey(type.getKind())) {
            return  javaPrimitive.get(type.getKind());
        } else if (type.getKind() == TypeKind.DECLARED) {
            DeclaredType declaredType = (DeclaredType) type;
            TypeElement typeElement = (TypeElement) declaredType.asElement();
            // The binary name keeps $ for nested types, so Map.Entry becomes
            // Ljava/util/Map$Entry;. Type arguments are dropped, because only the element is used.
            return "L" + processingEnv.getElementUtils().getBinaryName(typeElement).toString().replace(".", "/") +";";
        } else if (type.getKind() == TypeKind.TYPEVAR) {
            // A type variable T bounded by Number erases to Number, which gives
            // Ljava/lang/Number;.
            return generateParameterSignature(processingEnv.getTypeUtils().erasure(type));
        } else {
            return "L" + type.toString().replace(".", "/") + ";";
        }
    }

    /**
     * Primitives map straight to their jtypes. java.lang.String and every other reference type
     * become JavaLocalRef when addName is true, and jstring or jobject when it is false. The Java
     * type stays inside a C comment.
     */
    private String generateNativeTypeSignature(TypeMirror type, boolean addName) {
        TypeKind kind = type.getKind();
        if (javaPrimitiveToNative.containsKey(kind)) {
            return javaPrimitiveToNative.get(kind);
        } else if (type.toString().equals("java.lang.String")) {
            if (addName) {
                return "JavaLocalRef /* jstring */";
            } else {
                return "jstring";
            }
        } else {
            if (addName) {
                return "JavaLocalRef /* " + type.toString() + " */";
            } else {
                return "jobject /* " + type.toString() + " */";
            }
        }
    }

    /**
     * A static long method gives CallStaticLongMethod. An instance method that returns an array or
     * object gives CallObjectMethod.
     */
    private final static String generateNativeCallMethod(Element element) {
        ExecutableElement theMethod = (ExecutableElement)element;
        TypeMirror returnType = theMethod.getReturnType();
        StringBuilder methodBuilder = new StringBuilder();
        methodBuilder.append("Call");
        if (element.getModifiers().contains(Modifier.STATIC)) {
            methodBuilder.append("Static");
        }
        if (jniMethodType.containsKey(returnType.getKind())) {
            methodBuilder.append(jniMethodType.get(returnType.getKind()));
        } else {
            methodBuilder.append("Object");
        }
        methodBuilder.append("Method");
        return methodBuilder.toString();
    }

    /**
     * Builds the cast placed before the env call. It is empty for void, (jint) and the like for
     * primitives, (jstring) for String and (jobject) for anything else.
     */
    private final static String generateNativeReturnTypeForCallMethod(Element element) {
        ExecutableElement theMethod = (ExecutableElement)element;
        TypeMirror returnType = theMethod.getReturnType();
        StringBuilder methodBuilder = new StringBuilder();
        if (returnType.getKind() == TypeKind.VOID) {
            methodBuilder.append("");
        } else if (javaPrimitiveToNative.containsKey(returnType.getKind())) {
            methodBuilder.append("(");
            methodBuilder.append(javaPrimitiveToNative.get(returnType.getKind()));
            methodBuilder.append(")");
        } else if (returnType.toString().equals("java.lang.String")) {
            methodBuilder.append("(jstring)");
        } else {
            methodBuilder.append("(jobject)");
        }
        return methodBuilder.toString();
    }

    /**
     * Each parameter is written as its native type followed by its element's printed name, with
     * commas between them. A method with no parameters gives an empty string.
     */
    private String generateNativeParametersSignature(Element element) {
        ExecutableElement theMethod = (ExecutableElement)element;
        StringBuilder builder = new StringBuilder();
        List<? extends VariableElement> params = theMethod.getParameters();
        for (int i = 0; i < params.size(); ++i) {
            builder.append(generateNativeTypeSignature(params.get(i).asType(), false));
            builder.append(" ");
            builder.append(params.get(i).toString());
            if (i != params.size() - 1) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    /**
     * With notFirst true, every name is preceded by a comma so the list can follow method_id. With
     * false, the first name has none, as the constructor call inside Create needs. Parameters a
     * and b give ", a, b" or "a, b".
     */
    private String generateNativeMethodParameterDefinition(Element element, boolean notFirst) {
        ExecutableElement executableElement = (ExecutableElement)element;
        StringBuilder builder = new StringBuilder();
        List<? extends VariableElement> methodParams = executableElement.getParameters();
        for (int i = 0; i < methodParams.size(); ++i) {
            if (!(i == 0 && !notFirst)) {
                builder.append(", ");
            }
            builder.append(methodParams.get(i).toString());
        }
        return builder.toString();
    }
}
