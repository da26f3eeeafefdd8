/*
 * Caches store assets on disk as one encrypted file per URL and trims the directory to a byte
 * limit. Each file holds "MSC1", a random 12-byte IV and an AES-GCM body whose tag also covers the
 * URL. A file stored under another URL's name therefore fails to decrypt and is deleted. Reads
 * refresh the file's modified time. prune, started once when shared creates the instance, deletes
 * the oldest files first.
 */
package com.brisarix.client.store;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.loader.api.FabricLoader;

public final class StoreAssetCache {
    private static final byte[] MAGIC="MSC1".getBytes(StandardCharsets.US_ASCII); private static final int IV=12;
    static final long DEFAULT_MAX_BYTES=256L*1024*1024;
    private static volatile StoreAssetCache shared;
    private final Path dir; private final long maxBytes; private final SecretKeySpec key; private final SecureRandom random=new SecureRandom();
    /**
     * The key is the first 16 bytes of SHA-256 over a fixed label, so every instance derives the
     * same AES-128 key.
     */
    StoreAssetCache(Path directory,long maximum){ dir=directory; maxBytes=maximum; key=new SecretKeySpec(Arrays.copyOf(sha256("brisarix-store-cache:v1".getBytes(StandardCharsets.UTF_8)),16),"AES"); }
    /**
     * Double-checked locking on the volatile field means only the first creation starts the prune
     * thread.
     */
    public static StoreAssetCache shared(){ StoreAssetCache cache=shared; if(cache==null){ synchronized(StoreAssetCache.class){ if(shared==null){ shared=new StoreAssetCache(FabricLoader.getInstance().getGameDir().resolve("brisarix-cache").resolve("store"),DEFAULT_MAX_BYTES); Thread.ofVirtual().name("brisarix-store-cache-prune").start(shared::prune);} cache=shared; } } return cache; }
    /**
     * Keeps 20 of the 32 hash bytes, giving 40 hex characters plus ".bin", which is the pattern
     * prune matches.
     */
    private Path file(String url){ return dir.resolve(HexFormat.of().formatHex(sha256(url.getBytes(StandardCharsets.UTF_8)),0,20)+".bin"); }
    // Oversized entries are discarded without being read.
    public byte[] read(String url){ Path file=file(url); byte[] sealed; try{ if(Files.size(file)>34603008L) { delete(url); return null; } sealed=Files.readAllBytes(file); }catch(IOException missing){ return null; }
        // 32 bytes is the minimum size: 4 for "MSC1", 12 for the IV and 16 for the GCM tag. A
        // 100-byte asset is stored as 132 bytes. Touching the modified time marks the entry as
        // recently used.
        try{ if(sealed.length<MAGIC.length+IV+16||!Arrays.equals(sealed,0,MAGIC.length,MAGIC,0,MAGIC.length)) throw new GeneralSecurityException("format"); Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding"); cipher.init(Cipher.DECRYPT_MODE,key,new GCMParameterSpec(128,sealed,MAGIC.length,IV)); cipher.updateAAD(url.getBytes(StandardCharsets.UTF_8)); byte[] plain=cipher.doFinal(sealed,MAGIC.length+IV,sealed.length-MAGIC.length-IV); try{ Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis())); }catch(IOException ignored){} return plain; }
        catch(GeneralSecurityException corrupt){ delete(url); return null; } }
    /**
     * The sealed bytes are written to a temp file and atomically moved over the final name. Any
     * failure is ignored, and a leftover temp file is deleted.
     */
    public void write(String url,byte[] plain){ Path tmp=null; try{ Files.createDirectories(dir); byte[] iv=new byte[IV]; random.nextBytes(iv); Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding"); cipher.init(Cipher.ENCRYPT_MODE,key,new GCMParameterSpec(128,iv)); cipher.updateAAD(url.getBytes(StandardCharsets.UTF_8)); byte[] body=cipher.doFinal(plain); byte[] sealed=new byte[MAGIC.length+IV+body.length]; System.arraycopy(MAGIC,0,sealed,0,MAGIC.length); System.arraycopy(iv,0,sealed,MAGIC.length,IV); System.arraycopy(body,0,sealed,MAGIC.length+IV,body.length); tmp=Files.createTempFile(dir,"w",".tmp"); Files.write(tmp,sealed); Files.move(tmp,file(url),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE); tmp=null; }catch(IOException | GeneralSecurityException ignored){ } finally { if(tmp!=null) try{ Files.deleteIfExists(tmp); }catch(IOException ignored){} } }
    public void delete(String url){ try{ Files.deleteIfExists(file(url)); }catch(IOException ignored){} }
    /**
     * Temp files older than an hour are deleted and never counted. With a 256 MiB limit and 300
     * MiB stored, the oldest files go until 44 MiB or more is freed. A listing error stops the
     * whole pass.
     */
    void prune(){ ArrayList<CacheEntry> items=new ArrayList<>(); long total=0,staleTemp=System.currentTimeMillis()-3_600_000; try(DirectoryStream<Path> stream=Files.newDirectoryStream(dir)){ for(Path p:stream){ String name=p.getFileName().toString(); long time=Files.getLastModifiedTime(p).toMillis(); if(name.endsWith(".tmp")&&name.startsWith("w")){ if(time<staleTemp) Files.deleteIfExists(p); continue;} if(name.matches("[0-9a-f]{40}\\.bin")){ long size=Files.size(p); items.add(new CacheEntry(p,size,time)); total+=size; } } }catch(IOException ignored){ return; } items.sort(Comparator.comparingLong(CacheEntry::time)); for(CacheEntry item:items){ if(total<=maxBytes) break; try{ Files.deleteIfExists(item.path()); total-=item.size(); }catch(IOException ignored){} } }
    private static byte[] sha256(byte[] data){ try{ return MessageDigest.getInstance("SHA-256").digest(data); }catch(GeneralSecurityException e){ throw new IllegalStateException(e); } }
}
