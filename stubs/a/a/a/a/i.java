// Stand-in for the crash reporting kit's kit base: every kit handed to the registry extends it.
package a.a.a.a;

public abstract class i {
}
