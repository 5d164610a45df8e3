/* Stand-in for the ad SDK's start-up status. */
package q0;

public class b_2 {}
