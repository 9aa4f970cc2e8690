/*
 * Stores small byte payloads on disk, one AES-GCM encrypted file per namespace and id pair, under
 * a key kept in the Android Keystore. The file name is the hex SHA-256 of namespace, newline and
 * id, and the same joined string is bound in as GCM associated data, so a file renamed to another
 * pair's name fails authentication. Reads and writes both take the shared side of rwLock, and
 * access to each file is serialized through one of 64 striped monitors chosen by file name. Each
 * write is followed by prune, which only one thread runs at a time, enforcing count, size and age
 * budgets.
 */
package app.chat;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class EncryptedFileCache {
  private static final String KEY_ALIAS = "qingchat-native-cache";
  /**
   * GCM nonce length; the IV is stored as the first 12 bytes of each file.
   */
  private static final int IV_BYTES = 12;
  /**
   * Files are hashed onto this many monitors, so two unrelated files can share a monitor; that
   * only serializes them.
   */
  private static final int STRIPES = 64;
  public final File dir;
  /**
   * Filled lazily by getOrCreateKey and reused for later calls; volatile so other threads see the
   * cached key.
   */
  public volatile SecretKey key;
  public final Object[] locks = new Object[STRIPES];
  public final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
  public final AtomicBoolean pruning = new AtomicBoolean();
  public final long maxBytes;
  public final long maxAgeMillis;

  /**
   * Defaults are a 64 MiB size budget and a 30-day age limit (30 × 86,400,000 = 2,592,000,000 ms),
   * in the no-backup files directory, which Android auto backup excludes.
   */
  public EncryptedFileCache(Context context) {
    this(64L * 1024 * 1024, 30L * 24 * 60 * 60 * 1000,
        new File(context.getNoBackupFilesDir(), "native-chat"));
  }

  public EncryptedFileCache(long maxBytes, long maxAgeMillis, File directory) {
    dir = directory;
    key = null;
    this.maxBytes = maxBytes;
    this.maxAgeMillis = maxAgeMillis;
    // The result of mkdirs is not checked; if the directory cannot be created, later writes fail
    // inside their catch blocks and reads find no files.
    dir.mkdirs();
    for (int i = 0; i < locks.length; i++) locks[i] = new Object();
  }

  /**
   * Returns "" both when the entry is missing and when it cannot be read or decrypted, so callers
   * cannot tell a miss from a stored empty string.
   */
  public String getString(String namespace, String id) {
    byte[] bytes = readBytes(namespace, id);
    return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * Returns null for a null or empty namespace, a missing file, a file over 2 MiB, one older than
   * maxAgeMillis, a truncated file, or any decryption or authentication failure. Expired files are
   * left in place here; prune deletes them.
   */
  public byte[] readBytes(String namespace, String id) {
    if (namespace == null || namespace.isEmpty()) return null;
    rwLock.readLock().lock();
    try {
      File file = fileFor(namespace, id);
      byte[] all;
      // Only the raw read holds the stripe monitor; decryption below runs outside it, so a
      // concurrent write can replace the file right after this read.
      synchronized (lockFor(file)) {
        if (!file.isFile()
            || file.length() > 2 * 1024 * 1024
            || System.currentTimeMillis() - file.lastModified() > maxAgeMillis) return null;
        all = new AtomicFile(file).readFully();
      }
      // 29 = 12 IV bytes + 16 tag bytes + at least one ciphertext byte. An empty payload is
      // written as 28 bytes, so it is later read back as null.
      if (all.length < 29) return null;
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // 128-bit tag, with the IV taken from bytes 0 to 11 of the file.
      cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new javax.crypto.spec.GCMParameterSpec(128, all, 0, IV_BYTES));
      // Must match the associated data used in writeBytes byte for byte, or doFinal throws and the
      // read returns null.
      cipher.updateAAD((namespace + "\n" + id).getBytes(StandardCharsets.UTF_8));
      return cipher.doFinal(all, IV_BYTES, all.length - IV_BYTES);
    } catch (Exception ignored) {
      return null;
    } finally {
      rwLock.readLock().unlock();
    }
  }

  /**
   * Strings over 500,000 chars are dropped. Shorter ones can still exceed writeBytes' 1 MiB limit
   * once encoded: 400,000 three-byte UTF-8 chars give 1,200,000 bytes and are silently dropped.
   * value must not be null.
   */
  public void putString(String namespace, String id, String value) {
    if (value.length() > 500000) return;
    writeBytes(value.getBytes(StandardCharsets.UTF_8), namespace, id);
  }

  /**
   * Returns without writing for a null or empty namespace or a payload over 1,048,576 bytes. Every
   * failure is swallowed, so the caller gets no signal that nothing was stored.
   */
  public void writeBytes(byte[] payload, String namespace, String id) {
    if (namespace == null || namespace.isEmpty() || payload.length > 1024 * 1024) return;
    rwLock.readLock().lock();
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed, so the provider generates a fresh random IV for each write; it is read
      // back with getIV when the file is written.
      cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
      cipher.updateAAD((namespace + "\n" + id).getBytes(StandardCharsets.UTF_8));
      byte[] encrypted = cipher.doFinal(payload);
      File file = fileFor(namespace, id);
      // Encryption happens before the monitor is taken, so the monitor is held only for the file
      // write.
      synchronized (lockFor(file)) {
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream stream = null;
        try {
          // AtomicFile writes to a side file and replaces the target in finishWrite, so readers
          // see either the old or the new content, never a partial file; failWrite discards the
          // side file.
          stream = atomic.startWrite();
          // File layout: the IV followed by the GCM ciphertext.
          stream.write(cipher.getIV());
          stream.write(encrypted);
          atomic.finishWrite(stream);
        } catch (Exception ignored) {
          if (stream != null) atomic.failWrite(stream);
        }
      }
      // Runs after every write attempt that got this far, including one whose file write failed
      // inside the inner catch.
      prune();
    } catch (Exception ignored) {
    } finally {
      rwLock.readLock().unlock();
    }
  }

  /**
   * Always 64 lowercase hex chars plus ".bin", so namespaces and ids need no escaping for the file
   * system.
   */
  public File fileFor(String namespace, String id) throws NoSuchAlgorithmException {
    byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest((namespace + "\n" + id).getBytes(StandardCharsets.UTF_8));
    StringBuilder name = new StringBuilder();
    // Masking gives 0..255, so each byte becomes exactly two hex digits.
    for (byte value : digest) name.append(String.format("%02x", value & 0xff));
    return new File(dir, name + ".bin");
  }

  public Object lockFor(File file) {
    // Masking the sign bit keeps the index non-negative: a hash of -5 becomes 2,147,483,643, and
    // 2,147,483,643 % 64 = 59.
    return locks[(file.getName().hashCode() & 0x7fffffff) % locks.length];
  }

  public void prune() {
    // A thread that finds a prune already running returns at once instead of waiting.
    if (!pruning.compareAndSet(false, true)) return;
    try {
      File[] files = dir.listFiles((ignored, name) -> name.endsWith(".bin"));
      // listFiles returns null when the directory is missing or cannot be listed.
      if (files == null) return;
      // Oldest first, so the size and count budgets remove the least recently modified files
      // first.
      java.util.Arrays.sort(files,
          Comparator.comparingLong(File::lastModified));
      long total = 0;
      for (File file : files) total += file.length();
      int count = files.length;
      long now = System.currentTimeMillis();
      // Delete while over the file count or size budget, and any file past the maximum age.
      for (File file : files) {
        // While the count exceeds 512 or the total exceeds maxBytes, every file is deleted in
        // order. After that, only files past maxAgeMillis are removed. A failed delete leaves
        // count and total unchanged, so the next file is tried instead.
        if (count > 512 || total > maxBytes || now - file.lastModified() > maxAgeMillis) {
          synchronized (lockFor(file)) {
            // Size is read again under the monitor because a concurrent write may have replaced
            // the file since the total was computed.
            long size = file.length();
            if (file.delete()) {
              total -= size;
              count--;
            }
          }
        }
      }
    } finally {
      // Cleared in finally so that an exception cannot leave pruning disabled for good.
      pruning.set(false);
    }
  }

  /**
   * Synchronized so concurrent first callers cannot both generate a key under the alias.
   * AndroidKeyStore must be loaded with null before use. The key persists across launches; if
   * getKey returns null, the field stays null and the next call looks again.
   */
  public synchronized SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException,
      KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
      CertificateException {
    if (key != null) return key;
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(KEY_ALIAS)) {
      KeyGenerator generator =
          KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(
              KEY_ALIAS,
              KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      generator.generateKey();
    }
    return key = (SecretKey) store.getKey(KEY_ALIAS, null);
  }
}
