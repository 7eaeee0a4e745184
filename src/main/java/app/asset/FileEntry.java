/*
 * Element type of AssetLoader.fileEntries. It has no members of its own.
 */
package app.asset;

public final class FileEntry {
}
