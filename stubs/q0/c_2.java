/* Stand-in for the ad SDK's listener that hears the start-up status. */
package q0;

public interface c_2 {
    void a(b_2 status);
}
