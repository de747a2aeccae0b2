package com.seltarix.client.dtos;

/**
 * Carried by SignParameter; no signing step reads it yet.
 */
public class SignMetadata {
}
