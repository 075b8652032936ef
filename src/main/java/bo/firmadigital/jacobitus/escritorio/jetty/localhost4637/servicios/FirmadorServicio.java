/*
 * Turns the two signing requests into signatures, using a key store chosen per request.
 * firmarModoSeguro signs whole PDFs with either the token or the software certificate;
 * firmarHashModoSeguro signs ready-made hashes, always with the token. Both follow one path: check
 * that the list is not empty, get the PIN, open the store with it through abrirAlmacen, pick the
 * entry with buscarAlias, sign each item in order, and log out in cerrar whatever happens. Any
 * exception on that path becomes an ErrorRespuestaDto carrying the exception's message, and one
 * failing item fails the whole request, with no partial results.
 */
package bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.servicios;

import bo.firmadigital.jacobitus.comun.JacobitusException;
import bo.firmadigital.jacobitus.escritorio.comun.Config;
import bo.firmadigital.jacobitus.escritorio.formularios.DialogoPin;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.ErrorRespuestaDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.FirmaHashCancelacionRespuestaDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.FirmaHashItemDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.FirmaHashItemRespuestaDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.FirmaHashModoSeguroDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.FirmaHashModoSeguroRespuestaDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.FirmaModoSeguroDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.FirmaModoSeguroRespuestaDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.FirmaPdfItemDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.FirmaPdfItemRespuestaDto;
import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.comun.IRespuestaDto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.security.auth.login.LoginException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs the PDFs of /sign and the hashes of /sign-hash with the signer's key: from the token
 * (PKCS#11, driver library in the settings) or from the software certificate (PKCS#12 file in the
 * settings). Every failure comes back as an ErrorRespuestaDto.
 */
public class FirmadorServicio {

    /**
     * Short message shared by every failure answer; the detail goes in the error field.
     */
    private static final String MENSAJE_ERROR = "No se pudo firmar";

    public IRespuestaDto firmarModoSeguro(FirmaModoSeguroDto dto) {
        List<FirmaPdfItemDto> archivos = dto.getArchivo();
        // Checked before the PIN is asked for, so an empty request never opens the dialog.
        if (archivos == null || archivos.isEmpty()) {
            return new ErrorRespuestaDto(MENSAJE_ERROR, "No se recibió ningún documento para firmar.");
        }
        // Blocks this request thread until the signer answers. The text reads, for example, "3
        // documento(s)".
        String pin = DialogoPin.solicitar(dto.getCi(), archivos.size() + " documento(s)");
        if (pin == null) {
            // Unlike the hash endpoint, cancelling here is reported as an error.
            return new ErrorRespuestaDto("Firma cancelada", "El firmante canceló la firma.");
        }
        // Declared outside try so finally can log out even when a later step fails. It stays null
        // when opening fails.
        KeyStore almacen = null;
        try {
            // A null software flag counts as false, so the token is the default.
            almacen = abrirAlmacen(Boolean.TRUE.equals(dto.getSoftware()), pin);
            String alias = buscarAlias(almacen, null, dto.getCi());
            // The PIN is also passed as the key's password, so for the PKCS#12 file it must unlock
            // the entry as well as the file.
            PrivateKey clave = (PrivateKey) almacen.getKey(alias, pin.toCharArray());
            // The chain starts with the signer's certificate. firmarCms uses element 0 as the
            // signer and embeds all of them.
            Certificate[] cadena = almacen.getCertificateChain(alias);
            List<FirmaPdfItemRespuestaDto> firmados = new ArrayList<>();
            for (FirmaPdfItemDto archivo : archivos) {
                // Any failure here, such as an invalid PDF, leaves the loop, and documents already
                // signed are dropped.
                byte[] firmado = firmarPdf(archivo, almacen, clave, cadena);
                firmados.add(new FirmaPdfItemRespuestaDto(archivo.getId(),
                        Base64.getEncoder().encodeToString(firmado)));
            }
            return new FirmaModoSeguroRespuestaDto("Documentos firmados correctamente.", null, firmados);
        } catch (Exception ex) {
            // The detail is the exception's own message, so JacobitusException texts reach the
            // page as written, while other exceptions pass their library message.
            return new ErrorRespuestaDto(MENSAJE_ERROR, ex.getMessage());
        } finally {
            cerrar(almacen);
        }
    }

    /**
     * The PIN comes with the request; when it is blank the PIN dialog asks for it, and cancelling
     * the dialog is an expected outcome.
     */
    public IRespuestaDto firmarHashModoSeguro(FirmaHashModoSeguroDto dto) {
        List<FirmaHashItemDto> hashes = dto.getArchivo();
        if (hashes == null || hashes.isEmpty()) {
            return new ErrorRespuestaDto(MENSAJE_ERROR, "No se recibió ningún hash para firmar.");
        }
        String pin = dto.getPin();
        if (pin == null || pin.isBlank()) {
            pin = DialogoPin.solicitar(dto.getCi(), hashes.size() + " hash(es)");
            if (pin == null) {
                // A success-type answer with no signatures, in contrast to the error returned by
                // firmarModoSeguro.
                return new FirmaHashCancelacionRespuestaDto("El firmante canceló la firma.", null,
                        new ArrayList<>());
            }
        }
        KeyStore almacen = null;
        try {
            // Hashes are signed only with the token; this path has no software option.
            almacen = abrirAlmacen(false, pin);
            // An alias sent by the caller takes precedence over matching by CI.
            String alias = buscarAlias(almacen, dto.getAlias(), dto.getCi());
            // No key password is given; the PIN was already used when the store loaded.
            PrivateKey clave = (PrivateKey) almacen.getKey(alias, null);
            List<FirmaHashItemRespuestaDto> firmas = new ArrayList<>();
            // Signed in request order, so the answer list lines up with the request.
            for (FirmaHashItemDto hash : hashes) {
                firmas.add(new FirmaHashItemRespuestaDto(hash.getId(), Base64.getEncoder()
                        .encodeToString(firmarHash(hash, dto.getDigest(), almacen, clave))));
            }
            List<String> cadena = new ArrayList<>();
            // Each certificate of the chain is returned as base64 of its encoding. Element 0, the
            // signer's certificate, is also sent on its own.
            for (Certificate certificado : almacen.getCertificateChain(alias)) {
                cadena.add(Base64.getEncoder().encodeToString(certificado.getEncoded()));
            }
            // getAlgorithm reports the key type, for example "RSA".
            return new FirmaHashModoSeguroRespuestaDto(firmas, cadena.get(0), cadena,
                    clave.getAlgorithm());
        } catch (Exception ex) {
            return new ErrorRespuestaDto(MENSAJE_ERROR, ex.getMessage());
        } finally {
            cerrar(almacen);
        }
    }

    private KeyStore abrirAlmacen(boolean software, String pin) throws Exception {
        // A fresh Config per call, so a path edited in the file applies on the next request.
        Config config = Config.getInstance();
        String ruta = software ? config.getCertificadoSoftware() : config.getLibreriaToken();
        // Blank counts as missing, and the message says which of the two settings is absent.
        if (ruta == null || ruta.isBlank()) {
            throw new JacobitusException(software
                    ? "No se configuró el archivo del certificado de software."
                    : "No se configuró la librería del token.");
        }
        KeyStore almacen;
        try {
            if (software) {
                almacen = KeyStore.getInstance("PKCS12");
                try (InputStream entrada = Files.newInputStream(Paths.get(ruta))) {
                    almacen.load(entrada, pin.toCharArray());
                }
            } else {
                // configure with a leading "--" takes the rest of the text as the provider
                // configuration itself, not a file name, and returns a new provider bound to that
                // library on each call.
                almacen = KeyStore.getInstance("PKCS11",
                        Security.getProvider("SunPKCS11").configure("--name=Jacobitus\nlibrary=" + ruta));
                // A token has no stream to read; loading with the PIN logs in to it.
                almacen.load(null, pin.toCharArray());
            }
        } catch (IOException ex) {
            // A wrong PIN shows up as an IOException whose cause is a LoginException from the
            // token or an UnrecoverableKeyException from the PKCS#12 file. Both map to one
            // message.
            if (ex.getCause() instanceof LoginException
                    || ex.getCause() instanceof UnrecoverableKeyException) {
                throw new JacobitusException("El PIN es incorrecto.");
            }
            // Any other read failure, such as a missing file, gets the generic message with the
            // path. Non-IO exceptions are not caught here and reach the caller's catch with their
            // own message.
            throw new JacobitusException("No se pudo abrir el almacén de certificados " + ruta + ".");
        }
        return almacen;
    }

    /**
     * The key entry named alias when it is given, else the one whose certificate's subject
     * SERIALNUMBER is the ci.
     */
    private String buscarAlias(KeyStore almacen, String alias, String ci) throws GeneralSecurityException {
        // A blank alias counts as absent, so matching falls back to the CI.
        boolean porAlias = alias != null && !alias.isBlank();
        // Aliases are tried in the store's order and the first match wins. Entries holding only a
        // certificate are skipped.
        for (String nombre : Collections.list(almacen.aliases())) {
            // Exact, case-sensitive comparison: CI "1234567" matches only a subject whose
            // SERIALNUMBER is 1234567. With no alias and a null ci nothing matches, and the error
            // names CI null.
            if (almacen.isKeyEntry(nombre) && (porAlias ? alias.equals(nombre)
                    : ci != null && ci.equals(numeroSerie(almacen.getCertificate(nombre))))) {
                return nombre;
            }
        }
        throw new JacobitusException(porAlias ? "No se encontró la clave con alias '" + alias + "'."
                : "No se encontró un certificado para el CI " + ci + ".");
    }

    private static String numeroSerie(Certificate certificado) {
        // The subject is re-parsed from its encoding with Bouncy Castle to look up attributes by
        // type. The certificate must be X.509 or the cast fails.
        RDN[] rdns = X500Name.getInstance(((X509Certificate) certificado).getSubjectX500Principal()
                .getEncoded()).getRDNs(BCStyle.SERIALNUMBER);
        // Only the first SERIALNUMBER value counts. A subject without one gives null, which never
        // equals a CI.
        return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    private byte[] firmarPdf(FirmaPdfItemDto archivo, KeyStore almacen, PrivateKey clave,
            Certificate[] cadena) throws IOException {
        PDDocument documento;
        try {
            // Bad base64, a null field and an unparsable PDF all end in the same message naming
            // the item's id.
            documento = Loader.loadPDF(Base64.getDecoder().decode(archivo.getBase64()));
        } catch (IOException | RuntimeException ex) {
            throw new JacobitusException("El documento '" + archivo.getId() + "' no es un PDF válido.");
        }
        // Closes the document whether saving succeeds or throws.
        try (documento) {
            PDSignature firma = new PDSignature();
            // The dictionary declares a detached PKCS#7 signature, matching the CMS that firmarCms
            // builds without the content.
            firma.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            firma.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            // The signing time is the local clock at this moment.
            firma.setSignDate(Calendar.getInstance());
            // PDFBox calls the lambda while saving. It passes the file's bytes except the gap
            // reserved for the signature and writes the returned CMS into that gap.
            documento.addSignature(firma, contenido -> firmarCms(contenido.readAllBytes(), almacen, clave, cadena));
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            // An incremental save appends the signature after the original bytes and leaves them
            // unchanged, so earlier signatures in the file stay valid.
            documento.saveIncremental(salida);
            return salida.toByteArray();
        }
    }

    /** Detached CMS, SHA-256, chain included; a token's key is used through its own provider. */
    private static byte[] firmarCms(byte[] contenido, KeyStore almacen, PrivateKey clave,
            Certificate[] cadena) throws IOException {
        try {
            JcaContentSignerBuilder firmante = new JcaContentSignerBuilder("SHA256withRSA");
            // The PKCS11 type check picks out the token case. For a PKCS#12 key no provider is
            // set, and the builder uses the installed ones.
            if ("PKCS11".equals(almacen.getType())) {
                firmante.setProvider(almacen.getProvider());
            }
            CMSSignedDataGenerator generador = new CMSSignedDataGenerator();
            // cadena[0], the signer's certificate, identifies the key in the SignerInfo.
            generador.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build())
                    .build(firmante.build(clave), (X509Certificate) cadena[0]));
            generador.addCertificates(new JcaCertStore(Arrays.asList(cadena)));
            // Returns the DER bytes that PDFBox writes into the reserved gap.
            return generador.generate(new CMSProcessableByteArray(contenido), false).getEncoded();
        } catch (GeneralSecurityException | OperatorCreationException | CMSException ex) {
            // Wrapped because the PDFBox signing callback may throw only IOException. It then
            // leaves saveIncremental and reaches the caller's catch.
            throw new IOException(ex);
        }
    }

    /**
     * RSA PKCS#1 v1.5 over the DigestInfo of a SHA-256, SHA-384 or SHA-512 hash, made by the
     * token.
     */
    private static byte[] firmarHash(FirmaHashItemDto item, String digest, KeyStore almacen,
            PrivateKey clave) throws GeneralSecurityException, IOException {
        // Normalises, for example, "sha-256" to "SHA256". A null digest becomes empty and fails
        // the check below.
        String algoritmo = digest == null ? "" : digest.toUpperCase(Locale.ROOT).replace("-", "");
        byte[] hash;
        try {
            hash = Base64.getDecoder().decode(item.getBase64());
        } catch (RuntimeException ex) {
            // Bad or null base64 becomes an empty hash, so it fails the length check with the same
            // message.
            hash = new byte[0];
        }
        // matches runs first, so parseInt only ever sees 256, 384 or 512. The hash must then have
        // that many bits: 32 bytes × 8 = 256 passes for SHA256, and the same 32 bytes sent as
        // SHA512 fail.
        if (!algoritmo.matches("SHA(256|384|512)")
                || hash.length * 8 != Integer.parseInt(algoritmo.substring(3))) {
            throw new JacobitusException("El hash '" + item.getId()
                    + "' no corresponde al algoritmo " + digest + ".");
        }
        // The name is rebuilt as "SHA-256" and so on to get the OID. The NULL parameters give the
        // DigestInfo form that PKCS#1 v1.5 expects.
        AlgorithmIdentifier identificador = new AlgorithmIdentifier(new DefaultDigestAlgorithmIdentifierFinder()
                .find("SHA-" + algoritmo.substring(3)).getAlgorithm(), DERNull.INSTANCE);
        // NONEwithRSA pads the given bytes without hashing them again, so wrapping the hash in a
        // DigestInfo here is what makes the result equal a regular SHA-256-with-RSA signature over
        // the original data.
        Signature firma = Signature.getInstance("NONEwithRSA", almacen.getProvider());
        firma.initSign(clave);
        firma.update(new DigestInfo(identificador, hash).getEncoded(ASN1Encoding.DER));
        // The output length equals the RSA modulus size, for example 256 bytes for a 2048-bit key.
        return firma.sign();
    }

    /** Logs out of the token, so that the next request must give its PIN again. */
    private static void cerrar(KeyStore almacen) {
        // almacen is null when abrirAlmacen failed. A PKCS#12 store's provider has no login, so it
        // is skipped.
        if (almacen != null && almacen.getProvider() instanceof AuthProvider) {
            try {
                ((AuthProvider) almacen.getProvider()).logout();
            } catch (LoginException ex) {
                // Nothing left to release.
            }
        }
    }
}
