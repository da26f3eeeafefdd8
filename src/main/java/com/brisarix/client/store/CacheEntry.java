/*
 * Holds one cached file's path, size in bytes and last-modified time, for pruning.
 */
package com.brisarix.client.store;

import java.nio.file.Path;

record CacheEntry(Path path,long size,long time){}
