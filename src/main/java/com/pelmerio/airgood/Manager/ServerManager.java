/*
 * Declares an empty class with no fields or methods.
 */
package com.pelmerio.airgood.Manager;

public class ServerManager {
}
