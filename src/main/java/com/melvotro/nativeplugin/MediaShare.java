/*
 * Declares an empty final class with no members.
 */
package com.melvotro.nativeplugin;

public final class MediaShare {
}
