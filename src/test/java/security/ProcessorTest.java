/*
 * Runs the annotation Processor in-process on source text held in a string. It then checks
 * fragments of the C++ JNI headers written under gen/jni/jni: one named from the package and Name,
 * and one for the nested Box class.
 */
package security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import io.agora.utils.annotations.CallByNative;
import io.agora.utils.processor.Processor;

import org.junit.Test;

public class ProcessorTest {
	/**
	 * The source has a public constructor (int), an array, a String and a nested generic
	 * parameter, a static method, and a package-private annotated method that must not appear. It
	 * also has a generic nested class.
	 */
	private static final String SOURCE = "package pkg;\n"
			+ "import io.agora.utils.annotations.CallByNative;\n"
			+ "import java.util.Map;\n"
			+ "public class Name {\n"
			+ "  public Name(int count) {}\n"
			+ "  @CallByNative public String Greet(int[] values, String text, Map.Entry<String, String> entry) { return text; }\n"
			+ "  @CallByNative public static long Count(boolean flag) { return 0; }\n"
			+ "  @CallByNative void Hidden() {}\n"
			+ "  public static class Box<T extends Number> {\n"
			+ "    @CallByNative public T Take(T value) { return value; }\n"
			+ "  }\n"
			+ "}\n";

	@Test
	public void WritesTheJniHeader() throws Exception {
		// javac requires the URI path pkg/Name.java to match the package and public class name.
		JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///pkg/Name.java"), JavaFileObject.Kind.SOURCE) {
			@Override
			public CharSequence getCharContent(boolean ignoreEncodingErrors) {
				return SOURCE;
			}
		};
		File written = new File("gen/jni/jni/pkg_Name.h");
		// Old headers are deleted first, so the assertions see only this run's output.
		Files.deleteIfExists(written.toPath());
		File writtenNested = new File("gen/jni/jni/pkg_Name_Box.h");
		Files.deleteIfExists(writtenNested.toPath());
		// The class path is where the annotation's classes were loaded from, so the source's
		// import of CallByNative resolves.
		String classPath = new File(CallByNative.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// -proc:only runs annotation processing without compiling class files.
		JavaCompiler.CompilationTask task = javac.getTask(null, null, null, Arrays.asList("-proc:only", "-classpath", classPath),
				null, Collections.singletonList(source));
		task.setProcessors(Collections.singletonList(new Processor()));
		assertTrue(task.call());

		String header = new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8);
		assertTrue(header.contains("class JavaName {"));
		assertTrue(header.contains("static std::unique_ptr<JavaName> Create(jint count) {"));
		assertTrue(header.contains("kMethodSignature[] = \"([ILjava/lang/String;Ljava/util/Map$Entry;)Ljava/lang/String;\""));
		// boolean becomes Z and long becomes J. The static method is called through
		// CallStaticLongMethod on the class, not on an instance.
		assertTrue(header.contains("kMethodSignature[] = \"(Z)J\""));
		assertTrue(header.contains("return (jlong)env->CallStaticLongMethod((jclass)GetClass().Get(), method_id, flag);"));
		assertFalse(header.contains("Hidden"));
		assertTrue(header.contains("class_ = GetJavaClass(\"pkg/Name\");"));

		// A nested generic class: its own header, class name, erased descriptor and binary name.
		String nested = new String(Files.readAllBytes(writtenNested.toPath()), StandardCharsets.UTF_8);
		assertTrue(nested.contains("class JavaBox {"));
		assertFalse(nested.contains("Box<"));
		// T extends Number is erased to its bound, so both the parameter and the return type are
		// Number.
		assertTrue(nested.contains("kMethodSignature[] = \"(Ljava/lang/Number;)Ljava/lang/Number;\""));
		assertTrue(nested.contains("class_ = GetJavaClass(\"pkg/Name$Box\");"));
	}
}
