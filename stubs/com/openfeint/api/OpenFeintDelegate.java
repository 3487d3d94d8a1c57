// Stand-in for the OpenFeint game service (closed down): the delegate the service would tell about
// its events. This stand-in reports none, so it has nothing to override.
package com.openfeint.api;

public class OpenFeintDelegate {
}
