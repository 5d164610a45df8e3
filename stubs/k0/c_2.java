/* Stand-in for the ad SDK's ad listener. */
package k0;

public abstract class c_2 {
    /** A banner has loaded. */
    public void m() {}
}
