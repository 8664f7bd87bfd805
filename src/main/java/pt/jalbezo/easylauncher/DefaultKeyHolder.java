/*
 * Inherits keyBytes unchanged; StartActivity reads the key through this subclass.
 */
package pt.jalbezo.easylauncher;

public class DefaultKeyHolder extends KeyHolder {}
