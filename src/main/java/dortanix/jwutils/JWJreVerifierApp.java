package dortanix.jwutils;

/**
 * The end of a JRE compatibility check (DortaNixJreCheckShim): a non-zero exit code
 * tells whoever started the check that this JRE will not do.
 */
public class JWJreVerifierApp {

	/** Ends this JVM with exit code 1 (the JRE is not supported). */
	public static void exitJvm_JreIsNotSupported() {
		System.out.println("[JWJreVerifierApp] JRE is not supported, exiting with code 1");
		System.exit(1);
	}
}
