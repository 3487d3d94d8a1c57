// Stand-in for the in-app billing library (robotmedia, obfuscated names): the configuration the app
// registers with a_2.a. This stand-in reads nothing from it.
package net.robotmedia.billing;

public interface Configuration {
}
