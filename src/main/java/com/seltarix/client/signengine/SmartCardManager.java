package com.seltarix.client.signengine;

import com.seltarix.client.helpers.AppSettings;
import com.seltarix.client.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Paths;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.Algorithms;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.common.util.LicenseUtil;
import tr.gov.tubitak.uekae.esya.api.common.util.bag.Pair;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.AsymmetricAlg;
import tr.gov.tubitak.uekae.esya.api.crypto.alg.SignatureAlg;
import tr.gov.tubitak.uekae.esya.api.crypto.util.ECUtil;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.BaseSmartCard;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.CardType;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.P11SmartCard;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartOp;

/**
 * Manages smart card terminals, sessions, certificates and signers.
 * 
 * Features:
 * - Settings loaded from the application configuration
 * - Certificate and signer caching per session
 * - Event listeners for terminal, card status and error notifications
 * - AutoCloseable resource cleanup
 */
public class SmartCardManager implements AutoCloseable {
	
	// Core state
	// Replaced as a whole by refreshTerminals and never changed in place, so a reader that takes
	// the reference once sees one complete list.
	private volatile List<String> terminals = new ArrayList<>();
	private BaseSmartCard bsc;
	private ECertificate encryptionCert;
	private ECertificate signatureCert;
	private BaseSigner signer;
	private boolean isInitialized = false;
	private boolean isLoggedIn = false;
	private int currentSlotIndex = -1;

	// Resource management
	private boolean disposed = false;
	private final Object lockObject = new Object();

	// Configuration
	private final int defaultTimeout;
	private final int retryAttempts;
	private final boolean autoSelectTerminal;
	
	// Events
	private final List<Consumer<List<String>>> terminalsChangedListeners = new ArrayList<>();
	private final List<Consumer<CardEventArgs>> cardStatusChangedListeners = new ArrayList<>();
	private final List<Consumer<String>> errorOccurredListeners = new ArrayList<>();
	
	public boolean isInitialized() {
		return isInitialized;
	}
	
	public boolean isLoggedIn() {
		return isLoggedIn;
	}
	
	public int getCurrentSlotIndex() {
		return currentSlotIndex;
	}

	public ECertificate getCurrentSignatureCertificate() {
		return signatureCert;
	}

	public ECertificate getCurrentEncryptionCertificate() {
		return encryptionCert;
	}
	
	// Event registration methods
	public void addTerminalsChangedListener(Consumer<List<String>> listener) {
		synchronized (terminalsChangedListeners) {
			terminalsChangedListeners.add(listener);
		}
	}
	
	public void addCardStatusChangedListener(Consumer<CardEventArgs> listener) {
		synchronized (cardStatusChangedListeners) {
			cardStatusChangedListeners.add(listener);
		}
	}
	
	public void addErrorOccurredListener(Consumer<String> listener) {
		synchronized (errorOccurredListeners) {
			errorOccurredListeners.add(listener);
		}
	}
	
	/**
	 * Constructor with automatic settings loading
	 */
	public SmartCardManager() {
		try {
			// Load settings from config file
			this.defaultTimeout = AppSettings.getCurrentSettings().getSmartCardSettings() != null ? AppSettings.getCurrentSettings().getSmartCardSettings().getDefaultTimeout() : 90000;
			this.retryAttempts = AppSettings.getCurrentSettings().getSmartCardSettings() != null ? AppSettings.getCurrentSettings().getSmartCardSettings().getRetryAttempts() : 3;
			this.autoSelectTerminal = AppSettings.getCurrentSettings().getSmartCardSettings() != null ? AppSettings.getCurrentSettings().getSmartCardSettings().isAutoSelectTerminal() : true;
			
			Logger.debug("SmartCardManager settings - Timeout: " + defaultTimeout + "ms, Retry attempts: " + 
					retryAttempts + ", Auto-select: " + autoSelectTerminal);
			
			// License problems are logged and swallowed inside initializeLicense, so they never
			// reach the catch below and construction still succeeds.
			initializeLicense();
			Logger.info("SmartCardManager initialized successfully");
			
		} catch (Exception ex) {
			Logger.error("SmartCardManager initialization failed: " + ex.getMessage());
			ex.printStackTrace();
			// No listener can be registered while the constructor runs, so this only logs through
			// onErrorOccurred.
			onErrorOccurred("Initialization error: " + ex.getMessage());
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Initialize ESYA license with error handling
	 */
	private void initializeLicense() {
		try {
			// Resolved against the process working directory, so the file location depends on
			// where the application was started.
			String licensePath = Paths.get(System.getProperty("user.dir"), "lisans.xml").toString();
			Logger.debug("Looking for license file at: " + licensePath);
			
			File licenseFile = new File(licensePath);
			if (!licenseFile.exists()) {
				throw new FileNotFoundException("License file not found: " + licensePath);
			}
			
			try (FileInputStream licenseStream = new FileInputStream(licenseFile)) {
				LicenseUtil.setLicenseXml(licenseStream);
				Logger.info("ESYA license loaded successfully");
			}
			
		} catch (Exception ex) {
			Logger.error("License initialization failed: " + ex.getMessage());
			// Don't throw - allow application to continue, but log the error
		}
	}
	
	/**
	 * Gets available smart card terminals with fallback for no readers
	 * 
	 * @return List of terminal names (never null)
	 */
	public List<String> getTerminals() {
		refreshTerminals();
		return new ArrayList<>(terminals);
	}
	
	/**
	 * Refreshes terminal list, falling back to mock terminals when none are found
	 */
	private void refreshTerminals() {
		// The new list is filled aside and then replaces the old one, so readers on other threads
		// never see it half filled. getTerminals hands out a copy so callers never hold this list.
		List<String> found = new ArrayList<>();
		
		try {
			// Get terminals from ESYA API
			String[] terminalArray = SmartOp.getCardTerminals();
			System.out.println("Found " + terminalArray.length + " card terminals:");
			
			for (String terminal : terminalArray) {
				found.add(terminal);
				System.out.println("Terminal: " + terminal);
			}
			
			// If no physical terminals found, add mock terminals for testing
			if (found.isEmpty()) {
				System.out.println("No physical terminals found. Adding mock terminals for testing.");
				found.add("Mock Terminal 1 [Testing]");
				found.add("Mock Terminal 2 [Testing]");
			}
			
		} catch (Exception e) {
			System.err.println("Error getting card terminals: " + e.getMessage());
			// On failure the error text itself becomes a terminal entry, followed by one mock
			// entry, so the list is never empty.
			found.add("Error: " + e.getMessage());
			// Fallback to mock terminals
			found.add("Mock Terminal [For Testing]");
		}
		terminals = found;
	}
	
	/**
	 * Checks if card is present; real terminals are asked for their card
	 * 
	 * @param slotIndex Slot index to check
	 * @return true if card is present
	 */
	public boolean isCardPresent(int slotIndex) {
		try {
			// Reads the cached list without refreshing it. Before any getTerminals call the list
			// is empty, so every index returns false.
			List<String> current = terminals;
			if (slotIndex < 0 || slotIndex >= current.size()) {
				return false;
			}
			
			String terminalName = current.get(slotIndex);
			
			// Real terminals hold a card when a slot and card type are found for them, as
			// initSmartCardManager requires; mock terminals only on even slots
			if (!terminalName.contains("Mock") && !terminalName.contains("Error")) {
				return SmartOp.getSlotAndCardType(terminalName) != null; // Real hardware terminal
			} else {
				// Mock terminals: even slots have cards, odd slots don't (for testing)
				return (slotIndex % 2 == 0);
			}
			
		} catch (Exception e) {
			System.err.println("Error checking card presence: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Async version of card presence check
	 */
	public CompletableFuture<Boolean> isCardPresentAsync(int terminalIndex) {
		// Runs on the common pool without lockObject, reading the shared terminal list.
		return CompletableFuture.supplyAsync(() -> isCardPresent(terminalIndex));
	}
		
	/**
	 * Initializes smart card manager with error handling and events
	 * 
	 * @param slotIndex Terminal slot index to initialize
	 */
	public void initSmartCardManager(int slotIndex) {
		synchronized (lockObject) {
			try {
				Logger.info("Initializing smart card manager for slot " + slotIndex);
				
				// Cleanup previous session
				cleanupSession();
				
				// Validate slot
				if (this.terminals.size() == 0) {
					Logger.debug("No terminals cached, refreshing terminal list");
					getTerminals();
				}
				
				List<String> current = this.terminals;
				if (slotIndex < 0 || slotIndex >= current.size()) {
					throw new IllegalArgumentException("Invalid slot index: " + slotIndex + 
							". Available terminals: " + current.size());
				}
				
				// Initialize smart card
				String terminal = current.get(slotIndex);
				Logger.info("Initializing smart card on terminal: " + terminal);
				
				// A null result means no card in that terminal. The SmartCardException is caught
				// by the first catch and rethrown unwrapped, while any other exception is wrapped
				// in RuntimeException.
				Pair<Long, CardType> slotAndCardType = SmartOp.getSlotAndCardType(terminal);
				if (slotAndCardType == null) {
					throw new SmartCardException("No card found in terminal: " + terminal);
				}
				
				Logger.debug("Card type detected: " + slotAndCardType.getObject2());
				bsc = new P11SmartCard(slotAndCardType.getObject2());
				bsc.openSession(slotAndCardType.getObject1());
				
				// These are set only after openSession succeeds. On failure the state left by
				// cleanupSession remains: not initialized, slot -1.
				currentSlotIndex = slotIndex;
				isInitialized = true;
				
				// Fire card status changed event
				CardEventArgs eventArgs = new CardEventArgs();
				eventArgs.setTerminalIndex(slotIndex);
				eventArgs.setTerminalName(terminal);
				eventArgs.setPresent(true);
				eventArgs.setEventType(CardEventType.INSERTED);
				
				onCardStatusChanged(eventArgs);
				
				Logger.info("Smart card initialized successfully on slot " + slotIndex);
				
			} catch (SmartCardException ex) {
				Logger.error("Smart card error during initialization: " + ex.getMessage());
				onErrorOccurred("Smart card error: " + ex.getMessage());
				throw ex;
			} catch (Exception ex) {
				Logger.error("Unexpected error during smart card initialization: " + ex.getMessage());
				onErrorOccurred("Initialization error: " + ex.getMessage());
				throw new RuntimeException(ex);
			}
		}
	}
	
	/**
	 * Runs initialization asynchronously; failures complete the future exceptionally
	 * 
	 * @param slotIndex Terminal slot index
	 * @return Future completing when initialization finishes
	 */
	public CompletableFuture<Void> initSmartCardManagerAsync(int slotIndex) {
		// Initializations from several futures serialize on lockObject. An exception completes the
		// returned future exceptionally.
		return CompletableFuture.runAsync(() -> initSmartCardManager(slotIndex));
	}
	
	public boolean autoInitialize() {
		try {
			if (!autoSelectTerminal) {
				Logger.debug("Auto-select terminal is disabled");
				return false;
			}
			
			Logger.info("Starting auto-initialization process");
			
			getTerminals();
			
			// Find first terminal with card
			for (int i = 0; i < this.terminals.size(); i++) {
				if (isCardPresent(i)) {
					// Any exception here goes to the outer catch and returns false. Later
					// terminals are not tried after the first failing one.
					initSmartCardManager(i);
					Logger.info("Auto-initialized with terminal " + i + ": " + 
							this.terminals.get(i));
					return true;
				}
			}
			
			Logger.warning("No terminals with cards found for auto-initialization");
			return false;
			
		} catch (Exception ex) {
			Logger.error("Auto-initialization failed: " + ex.getMessage());
			onErrorOccurred("Auto-initialization error: " + ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Get signature certificate with validation and caching
	 * 
	 * @param isQualified Look for qualified certificate
	 * @return Signature certificate
	 */
	public ECertificate getSignatureCertificate(boolean isQualified) {
		// Passing !isQualified means true selects only qualified certificates and false only
		// non-qualified ones. This overload can never request "any certificate", and can never
		// trigger the both-flags rejection.
		return getSignatureCertificate(isQualified, !isQualified);
	}
	
	/**
	 * Get signature certificate with full validation
	 * 
	 * @param checkIsQualified Check if certificate is qualified
	 * @param checkBeingNonQualified Check if certificate is non-qualified
	 * @return Signature certificate
	 */
	public ECertificate getSignatureCertificate(boolean checkIsQualified, boolean checkBeingNonQualified) {
		try {
			Logger.debug("Getting signature certificate (qualified: " + checkIsQualified + 
					", non-qualified: " + checkBeingNonQualified + ")");
			
			ensureInitialized();
			
			// The cache ignores the flags. Whichever criteria the first call used decide the
			// cached certificate, and later calls with different flags still get it. Only
			// cleanupSession clears it.
			if (signatureCert == null) {
				Logger.debug("Retrieving signature certificates from smart card");
				List<byte[]> allCerts = bsc.getSignatureCertificates();
				
				Logger.debug("Found " + allCerts.size() + " signature certificates on card");
				signatureCert = selectCertificate(checkIsQualified, checkBeingNonQualified, allCerts);
				
				if (signatureCert != null) {
					Logger.info("Signature certificate selected: " + signatureCert.getSubject());
					Logger.debug("Certificate valid from: " + signatureCert.getNotBefore() + 
							" to: " + signatureCert.getNotAfter());
				} else {
					Logger.warning("No suitable signature certificate found");
				}
			} else {
				Logger.debug("Using cached signature certificate");
			}
			
			return signatureCert;
		} catch (Exception ex) {
			Logger.error("Certificate retrieval error: " + ex.getMessage());
			onErrorOccurred("Certificate retrieval error: " + ex.getMessage());
			throw new RuntimeException(ex);
		}
	}	
	/**
	 * Get encryption certificate with validation and caching
	 * 
	 * @return Encryption certificate
	 */
	public ECertificate getEncryptionCertificate(boolean checkIsQualified, boolean checkBeingNonQualified) {
		try {
			Logger.debug("Getting encryption certificate (qualified: " + checkIsQualified + 
					", non-qualified: " + checkBeingNonQualified + ")");
			
			ensureInitialized();
			
			// Same rule as the signature certificate: the first call's flags fix the cached
			// encryption certificate until cleanupSession runs.
			if (encryptionCert == null) {
				Logger.debug("Retrieving encryption certificates from smart card");
				List<byte[]> allCerts = bsc.getEncryptionCertificates();
				
				Logger.debug("Found " + allCerts.size() + " encryption certificates on card");
				encryptionCert = selectCertificate(checkIsQualified, checkBeingNonQualified, allCerts);
				
				if (encryptionCert != null) {
					Logger.info("Encryption certificate selected: " + encryptionCert.getSubject());
					Logger.debug("Certificate valid from: " + encryptionCert.getNotBefore() + 
							" to: " + encryptionCert.getNotAfter());
				} else {
					Logger.warning("No suitable encryption certificate found");
				}
			} else {
				Logger.debug("Using cached encryption certificate");
			}
			
			return encryptionCert;
		} catch (Exception ex) {
			Logger.error("Certificate retrieval error: " + ex.getMessage());
			onErrorOccurred("Certificate retrieval error: " + ex.getMessage());
			throw new RuntimeException(ex);
		}
	}

	
	/**
	 * Selects certificate based on criteria
	 */
	private ECertificate selectCertificate(boolean checkIsQualified, boolean checkBeingNonQualified, List<byte[]> allCerts) throws ESYAException {
		if (allCerts == null || allCerts.isEmpty()) {
			Logger.error("No certificates found on smart card");
			throw new ESYAException("Kartta sertifika bulunmuyor");
		}
		
		// Reachable only through the two-flag overloads, since the one-flag overload always passes
		// opposite values.
		if (checkIsQualified && checkBeingNonQualified) {
			Logger.error("Invalid certificate selection criteria - cannot be both qualified and non-qualified");
			throw new ESYAException("Bir sertifika ya nitelikli sertifikadir, ya niteliksiz sertifikadir. Hem nitelikli hem niteliksiz olamaz");
		}
		
		List<ECertificate> certs = new ArrayList<>();
		Logger.debug("Processing " + allCerts.size() + " certificates for selection");
		
		for (byte[] bs : allCerts) {
			try {
				ECertificate cert = new ECertificate(bs);
				Logger.debug("Processing certificate: " + cert.getSubject());
				
				// Check date validity
				if (!checkIsDateValid(cert)) {
					Logger.warning("Certificate expired, skipping: " + cert.getSubject());
					continue;
				}
				
				if (checkIsQualified) {
					if (cert.isQualifiedCertificate()) {
						Logger.debug("Adding qualified certificate: " + cert.getSubject());
						certs.add(cert);
					} else {
						Logger.debug("Skipping non-qualified certificate: " + cert.getSubject());
					}
				} else if (checkBeingNonQualified) {
					if (!cert.isQualifiedCertificate()) {
						Logger.debug("Adding non-qualified certificate: " + cert.getSubject());
						certs.add(cert);
					} else {
						Logger.debug("Skipping qualified certificate: " + cert.getSubject());
					}
				} else {
					Logger.debug("Adding certificate (no qualification check): " + cert.getSubject());
					certs.add(cert);
				}
			} catch (Exception ex) {
				// Unparseable entries are skipped. If every entry fails to parse or is filtered
				// out, the empty-list branch below throws.
				Logger.error("Error parsing certificate: " + ex.getMessage());
				// Continue processing other certificates
			}
		}
		
		if (certs.isEmpty()) {
			if (checkIsQualified) {
				Logger.error("No qualified certificates found on smart card");
				throw new ESYAException("Kartta nitelikli sertifika bulunmuyor");
			} else if (checkBeingNonQualified) {
				Logger.error("No non-qualified certificates found on smart card");
				throw new ESYAException( "Kartta niteliksiz sertifika bulunmuyor");
			} else {
				Logger.error("No valid certificates found on smart card");
				throw new ESYAException( "Kartta geçerli sertifika bulunmuyor");
			}
		}
		
		Logger.info("Found " + certs.size() + " suitable certificates, selecting the first one");
		// Picks the first match in the order the card returned the certificates. No further
		// ranking is applied.
		return certs.get(0); // Return first matching certificate
	}

	/**
	 * Certificate date validation
	 */
	private boolean checkIsDateValid(ECertificate cert) {
		try {
			Calendar certStartTimeCal = cert.getNotBefore();
			Calendar certEndTimeCal = cert.getNotAfter();
			Date now = new Date();
			
			// A certificate with a missing start or end date is treated as invalid rather than
			// unbounded.
			if (certStartTimeCal != null && certEndTimeCal != null) {
				Date certStartTime = certStartTimeCal.getTime();
				Date certEndTime = certEndTimeCal.getTime();
				
				// The bounds are strict: an instant exactly equal to notBefore or notAfter counts
				// as invalid.
				boolean isValid = now.after(certStartTime) && now.before(certEndTime);
				Logger.debug("Certificate validity check - Valid from: " + 
						certStartTime + ", Valid to: " + certEndTime + 
						", Current: " + now + ", Is valid: " + isValid);
				
				return isValid;
			}
			
			Logger.warning("Certificate has invalid date fields");
			return false;
		} catch (Exception ex) {
			Logger.error("Error checking certificate validity: " + ex.getMessage());
			return false;
		}
	}	
	/**
	 * Gets signer for specific algorithm with caching
	 * 
	 * @param aCardPIN Smart card PIN
	 * @param aCert Certificate for signing
	 * @param aSigningAlg Algorithm name
	 * @param aParams Algorithm parameters
	 * @return Signer instance
	 */
	public BaseSigner getSigner(String aCardPIN, ECertificate aCert, String aSigningAlg, 
			AlgorithmParameterSpec aParams) {
		try {
			Logger.debug("Getting signer with specific algorithm: " + aSigningAlg);
			
			ensureInitialized();
			
			// The cached signer is returned whatever PIN, certificate, algorithm or params are
			// passed. It is reset only by logout or cleanupSession.
			if (signer == null) {
				login(aCardPIN);
				signer = bsc.getSigner(aCert.asX509Certificate(), aSigningAlg, aParams);
				Logger.info("Signer created with algorithm: " + aSigningAlg);
			} else {
				Logger.debug("Using cached signer");
			}
			
			return signer;
		} catch (Exception e) {
			Logger.error("Signer creation error: " + e.getMessage());
			onErrorOccurred("Signer creation error: " + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gets signer with automatic algorithm selection
	 * 
	 * @param aCardPIN Smart card PIN
	 * @param aCert Certificate for signing
	 * @return Signer instance
	 */
	public BaseSigner getSigner(String aCardPIN, ECertificate aCert) {
		try {
			Logger.debug("Getting signer with automatic algorithm selection");
			
			ensureInitialized();
			
			// Shares the cached signer with the four-argument overload, so the first overload
			// called decides the algorithm.
			if (signer == null) {
				login(aCardPIN);
				
                // The certificate's public key algorithm decides the signature family. Only RSA
                // and ECDSA are handled.
                SignatureAlg algorithmType = SignatureAlg.fromAlgorithmIdentifier(aCert.getPublicKeyAlgorithm()).getObject1();
                Logger.debug("Certificate algorithm type: " + algorithmType.getAsymmetricAlg());
                
                if(algorithmType.getAsymmetricAlg().equals(AsymmetricAlg.RSA)){
					// RSA keys always sign with SHA-256 here.
					signer = bsc.getSigner(aCert.asX509Certificate(), Algorithms.SIGNATURE_RSA_SHA256);
					Logger.info("RSA signer created with SHA256");
                }
                else if (algorithmType.getAsymmetricAlg().equals(AsymmetricAlg.ECDSA )) {
					// For EC keys the signature algorithm is chosen from the certificate by
					// ECUtil.
					SignatureAlg signatureAlg = ECUtil.getConvenientECSignatureAlgForECCertificate(aCert);
					signer = bsc.getSigner(aCert.asX509Certificate(), signatureAlg.toString());
					Logger.info("ECDSA signer created with algorithm: " + signatureAlg);
                } else {
					Logger.error("Unknown algorithm type: " + algorithmType);
					// Thrown inside the try, so callers receive it wrapped in RuntimeException.
					throw new SmartCardException("Unknown algorithm type: " + algorithmType);
                }
			} else {
				Logger.debug("Using cached signer");
			}
			
			return signer;
		} catch (Exception e) {
			Logger.error("Signer creation error: " + e.getMessage());
			onErrorOccurred("Signer creation error: " + e.getMessage());
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Login with retry mechanism
	 */
	private void login(String pin) {
		if (!isLoggedIn) {
			Logger.debug("Attempting smart card login (max attempts: " + retryAttempts + ")");
			
			// The same PIN is retried up to retryAttempts times, but only while the card gives no
			// answer: a refusal from the card (ESYAException, such as a wrong PIN) ends the loop at
			// once, since each retry would use up one of the card's PIN tries. With retryAttempts
			// of 0 or less the loop never runs: the method returns without logging in and without
			// throwing, and isLoggedIn stays false.
			for (int attempt = 0; attempt < retryAttempts; attempt++) {
				try {
					bsc.login(pin);
					isLoggedIn = true;
					Logger.info("Smart card login successful");
					return;
				} catch (Exception e) {
					Logger.warning("Login attempt " + (attempt + 1) + " failed: " + e.getMessage());
					// A refusal or the last failed attempt throws. Earlier failures are logged and
					// the loop tries again immediately.
					if (e instanceof ESYAException || attempt == retryAttempts - 1) {
						Logger.error("Login failed after " + (attempt + 1) + " attempts: " + e.getMessage());
						onErrorOccurred("Login failed after " + (attempt + 1) + " attempts: " + e.getMessage());
						throw new SmartCardException("Login failed: " + e.getMessage(), e);
					}
				}
			}
		} else {
			Logger.debug("Already logged in to smart card");
		}
	}
	
	/**
	 * Logout from smart card with error handling
	 */
	public void logout() {
		try {
			if (isLoggedIn && bsc != null) {
				// The signer is dropped before the card call. If bsc.logout throws, the signer is
				// already gone, but isLoggedIn stays true.
				signer = null;
				bsc.logout();
				isLoggedIn = false;
				Logger.info("Smart card logout successful");
			} else {
				Logger.debug("Smart card logout skipped - not logged in");
			}
		} catch (Exception e) {
			Logger.error("Logout error: " + e.getMessage());
			onErrorOccurred("Logout error: " + e.getMessage());
		}
	}
	
	/**
	 * Clean up session resources
	 */
	private void cleanupSession() {
		try {
			Logger.debug("Cleaning up smart card session");
			
			if (isLoggedIn) {
				logout();
			}
			
			// Clear cached objects
			signer = null;
			signatureCert = null;
			encryptionCert = null;
			// The card session is closed once the state is reset. isInitialized and slot -1 make
			// ensureInitialized reject later operations.
			BaseSmartCard openCard = bsc;
			bsc = null;
			
			isInitialized = false;
			currentSlotIndex = -1;
			if (openCard != null) {
				openCard.closeSession();
			}
			
			Logger.debug("Session cleanup completed");
		} catch (Exception e) {
			Logger.error("Session cleanup error: " + e.getMessage());
		}
	}
	
	/**
	 * Ensure smart card is initialized before operations
	 */
	private void ensureInitialized() {
		// Both checks are needed because cleanupSession nulls bsc and clears isInitialized
		// together, but they are set at different points during init.
		if (!isInitialized || bsc == null) {
			Logger.error("Smart card manager is not initialized");
			throw new IllegalStateException("Smart card manager is not initialized. Call initSmartCardManager first.");
		}
	}
	
	/**
	 * Gets information about a specific terminal
	 */
	public String getTerminalInfo(int terminalIndex) {
		try {
			List<String> current = terminals;
			if (terminalIndex < 0 || terminalIndex >= current.size()) {
				Logger.warning("Invalid terminal index for info request: " + terminalIndex);
				return "Invalid terminal index";
			}
			
			String terminalName = current.get(terminalIndex);
			boolean cardPresent = isCardPresent(terminalIndex);
			String status = cardPresent ? "Card Present" : "No Card";
			
			String info = terminalName + " (" + status + ")";
			Logger.debug("Terminal info for index " + terminalIndex + ": " + info);
			return info;
		} catch (Exception e) {
			Logger.error("Error getting terminal info for index " + terminalIndex + ": " + e.getMessage());
			return "Error: " + e.getMessage();
		}
	}
	
	/**
	 * Event invocation helpers
	 */
	protected void onTerminalsChanged(List<String> terminals) {
		try {
			Logger.debug("Firing TerminalsChanged event with " + terminals.size() + " terminals");
			
			// Listeners run while the list's lock is held. If a listener adds a listener to the
			// same list, iteration fails with a concurrent modification exception outside the
			// per-listener try. The outer catch logs it, and the remaining listeners are skipped.
			synchronized (terminalsChangedListeners) {
				for (Consumer<List<String>> listener : terminalsChangedListeners) {
					try {
						// Each listener gets its own copy, so one listener's edits are not seen by
						// the next.
						listener.accept(new ArrayList<>(terminals));
					} catch (Exception ex) {
						Logger.error("Error in terminals changed listener: " + ex.getMessage());
					}
				}
			}
		} catch (Exception ex) {
			Logger.error("Error in TerminalsChanged event: " + ex.getMessage());
		}
	}
	
	protected void onCardStatusChanged(CardEventArgs args) {
		try {
			Logger.debug("Firing CardStatusChanged event - Terminal: " + args.getTerminalName() + 
					", Present: " + args.isPresent() + ", Type: " + args.getEventType());
			
			synchronized (cardStatusChangedListeners) {
				for (Consumer<CardEventArgs> listener : cardStatusChangedListeners) {
					try {
						listener.accept(args);
					} catch (Exception ex) {
						Logger.error("Error in card status changed listener: " + ex.getMessage());
					}
				}
			}
		} catch (Exception ex) {
			Logger.error("Error in CardStatusChanged event: " + ex.getMessage());
		}
	}
	
	protected void onErrorOccurred(String error) {
		try {
			Logger.warning("Firing ErrorOccurred event: " + error);
			
			synchronized (errorOccurredListeners) {
				for (Consumer<String> listener : errorOccurredListeners) {
					try {
						listener.accept(error);
					} catch (Exception ex) {
						Logger.error("Error in error occurred listener: " + ex.getMessage());
					}
				}
			}
		} catch (Exception ex) {
			Logger.error("Error in ErrorOccurred event: " + ex.getMessage());
		}
	}
	
	/**
	 * AutoCloseable implementation
	 */
	@Override
	public void close() {
		dispose();
	}
	
	/**
	 * Releases the session once; later calls do nothing
	 */
	public void dispose() {
		if (!disposed) {
			try {
				Logger.info("Disposing SmartCardManager");
				cleanupSession();
				Logger.info("SmartCardManager disposed successfully");
			} catch (Exception ex) {
				Logger.error("Error during SmartCardManager disposal: " + ex.getMessage());
			}
			// Set even if cleanup failed, so dispose and close run cleanup at most once.
			disposed = true;
		}
	}
}
