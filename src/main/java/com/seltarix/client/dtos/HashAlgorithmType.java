package com.seltarix.client.dtos;

/**
 * Digest choices for a sign request; SignParameter defaults to SHA256.
 */
enum HashAlgorithmType {
    SHA1,    // SHA-1
    SHA256,  // SHA-256
    SHA384,  // SHA-384
    SHA512   // SHA-512
}
