/*
 * Encrypts a file into a self-describing container and decrypts it back, streaming bounded chunks
 * so memory stays near the chunk size. encryptFile draws a fresh salt, derives the key once
 * through deriveKey, writes the header, then seals each buffer it reads as a separate GCM chunk
 * and ends with a zero length. decryptFile must read the same header fields in the same order,
 * rebuild the key from the stored salt and the passphrase, and open chunks until the zero marker.
 * The shared rng supplies both salts and the per-chunk IVs.
 */
package com.prirerio.explorer

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Streaming AES-256-GCM file encryption with a PBKDF2WithHmacSHA256 passphrase-derived
 * key. Chunked so arbitrarily large files never need to fit in memory. Every chunk gets
 * its own random 12-byte IV — reusing one IV across all chunks under a
 * single GCM key would be a catastrophic break of GCM's confidentiality/authentication,
 * not just an aesthetic flaw.
 *
 * File format:
 *   HEADER (once): "KENC" magic (4 bytes), version (1 byte), salt (16 random bytes)
 *   REPEATED per chunk until a 0-length-end marker:
 *     chunk length (4-byte int) — ciphertext length including the 16-byte GCM tag;
 *       0 means end-of-stream
 *     IV (12 bytes)
 *     ciphertext + GCM tag (length bytes)
 */
object BackupCrypto {
    private const val VERSION: Byte = 1
    private val MAGIC = byteArrayOf(75, 69, 78, 67) // "KENC"
    private const val PBKDF2_ITERATIONS = 100_000
    private const val CHUNK_SIZE = 512 * 1024

    private val rng = SecureRandom()

    /**
     * The same passphrase and salt always give the same 256-bit key, which is what lets
     * decryptFile rebuild it from the salt stored in the header.
     */
    private fun deriveKey(passphrase: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, PBKDF2_ITERATIONS, 256)
        val keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(keyBytes, "AES")
    }

    /** Streams [input] through AES-256-GCM encryption into [output]. */
    fun encryptFile(input: File, output: File, passphrase: String) {
        val salt = ByteArray(16).also { rng.nextBytes(it) }
        val key = deriveKey(passphrase, salt)
        val buffer = ByteArray(CHUNK_SIZE)

        BufferedInputStream(input.inputStream(), CHUNK_SIZE).use { inStream ->
            DataOutputStream(BufferedOutputStream(output.outputStream(), CHUNK_SIZE)).use { out ->
                out.write(MAGIC)
                out.writeByte(VERSION.toInt())
                out.write(salt)
                while (true) {
                    // A read may return fewer than CHUNK_SIZE bytes, so chunk sizes vary, and read
                    // returns -1 at end of input. An empty input yields only the 21-byte header
                    // plus the 4-byte marker, 25 bytes in all.
                    val read = inStream.read(buffer)
                    if (read <= 0) break
                    val iv = ByteArray(12).also { rng.nextBytes(it) }
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    // The 128-bit tag makes each ciphertext 16 bytes longer than its plaintext, so
                    // a full 524288-byte read is written with length 524304.
                    cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
                    val ciphertext = cipher.doFinal(buffer, 0, read)
                    out.writeInt(ciphertext.size)
                    out.write(iv)
                    out.write(ciphertext)
                }
                out.writeInt(0) // end-of-stream marker
            }
        }
    }

    /**
     * Streams [input] through AES-256-GCM decryption into [output]. Throws
     * [IllegalArgumentException] on wrong magic bytes, an unknown format version or a
     * corrupted chunk size; a bad passphrase fails the GCM authentication tag check.
     */
    fun decryptFile(input: File, output: File, passphrase: String) {
        DataInputStream(BufferedInputStream(input.inputStream(), CHUNK_SIZE)).use { inStream ->
            val magic = ByteArray(4)
            inStream.readFully(magic)
            require(magic.contentEquals(MAGIC)) { "Not a Prirerio encrypted backup file (.kenc)" }
            val version = inStream.readByte()
            require(version == VERSION) { "Unsupported backup encryption version: $version" }
            val salt = ByteArray(16)
            inStream.readFully(salt)
            val key = deriveKey(passphrase, salt)

            output.parentFile?.mkdirs()
            output.outputStream().buffered(CHUNK_SIZE).use { decryptedOut ->
                while (true) {
                    // A file cut off before the zero marker ends in an EOFException from readInt
                    // or readFully rather than a normal stop.
                    val chunkLen = inStream.readInt()
                    if (chunkLen == 0) break
                    // The lower bound of 16 is a bare tag over empty plaintext. The upper bound of
                    // 525312 admits the largest length encryptFile writes, 524304, and caps the
                    // allocation made two lines below.
                    require(chunkLen in 16..(CHUNK_SIZE + 1024)) { "Corrupted encrypted chunk size: $chunkLen" }
                    val iv = ByteArray(12)
                    inStream.readFully(iv)
                    val ciphertext = ByteArray(chunkLen)
                    inStream.readFully(ciphertext)
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
                    // Each chunk is authenticated on its own, so a wrong passphrase or an altered
                    // chunk throws from doFinal after earlier chunks have already been written to
                    // output.
                    decryptedOut.write(cipher.doFinal(ciphertext))
                }
            }
        }
    }

    /**
     * decryptFile recognises files by the magic bytes, not by this extension.
     */
    const val EXT = ".kenc"
}
