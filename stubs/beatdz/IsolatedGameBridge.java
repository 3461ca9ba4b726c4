/* Stand-in for the x6 games' bridge class, which can't be had: empty, only to be resolved. */
package beatdz;

public final class IsolatedGameBridge { }
