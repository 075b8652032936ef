/*
 * Signs through HTTP requests to the running program, using a PKCS#11 token prepared by a script
 * and a PKCS#12 file created with keytool. preparar builds both, writes the user properties file
 * that points to them and only then starts the program. PDF requests get their PIN from a dialog
 * the test answers through conPin, and hash requests carry the PIN in the body. Signed PDFs are
 * checked as CMS signatures over their byte range, and hash signatures are checked with the JDK
 * Signature API against the original data.
 */
package bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.servicios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bo.firmadigital.jacobitus.escritorio.Programa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Through the running program over HTTP. The token is the SoftHSM2 stand-in of stubs/ (CI
 * 1234567, PIN 123456, alias firma); the software certificate a PKCS#12 made here (CI 7654321).
 */
class FirmadorServicioTest {

    /**
     * The data whose SHA-256 digest is sent for hash signing, and which the returned signatures
     * must verify against.
     */
    private static final String DATOS = "documento de prueba";

    @BeforeAll
    static void preparar() throws Exception {
        Process token = new ProcessBuilder("bash", "stubs/token-softhsm.sh", "target/token").start();
        // The script's trimmed standard output becomes the first line of the properties file
        // written below.
        String libreria = new String(token.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, token.waitFor());
        Path p12 = Paths.get("target/firmante.p12").toAbsolutePath();
        // The old keystore is removed first because keytool -genkeypair fails when the alias
        // already exists in the keystore.
        Files.deleteIfExists(p12);
        assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-storetype", "PKCS12", "-keystore",
                p12.toString(), "-storepass", "clave123", "-alias", "firmante", "-keyalg", "RSA",
                "-dname", "CN=Firmante, SERIALNUMBER=7654321").start().waitFor());
        Path config = Paths.get(System.getProperty("user.home"), ".jacobitus.properties");
        Files.createDirectories(config.getParent());
        // Both the token line and the software certificate path are written before
        // Programa.iniciar is called.
        Files.write(config, (libreria + "\ncertificadoSoftware=" + p12 + "\n").getBytes(StandardCharsets.UTF_8));
        Programa.iniciar();
    }

    /** Sends the request while the test answers the PIN dialog; null cancels it. */
    private static HttpResponse<String> conPin(Callable<HttpResponse<String>> pedido, String pin) throws Exception {
        // The request runs on the common pool so that this thread can answer the PIN dialog;
        // checked exceptions are wrapped, and get() then reports them as an ExecutionException.
        CompletableFuture<HttpResponse<String>> respuesta = CompletableFuture.supplyAsync(() -> {
            try {
                return pedido.call();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        Programa.responderPin(pin);
        return respuesta.get();
    }

    private static HttpResponse<String> firmarPdf(boolean software, String ci, String pin, String base64)
            throws Exception {
        // Always sends two files: 'a' with the given base64 and 'b' with a freshly generated PDF,
        // so a bad payload in 'a' can be told apart in the error.
        return conPin(() -> Programa.enviar("POST", "/sign", "{\"software\": " + software + ", \"ci\": \"" + ci
                + "\", \"archivo\": [{\"id\": \"a\", \"base64\": \"" + base64 + "\"}, {\"id\": \"b\", \"base64\": \""
                + pdf() + "\"}]}", "Content-Type", "application/json"), pin);
    }

    private static HttpResponse<String> firmarHash(String pin, String alias, String hash) throws Exception {
        // The PIN goes in the body and no dialog is answered here; both files carry the same hash.
        return Programa.enviar("POST", "/sign-hash", "{\"ci\": \"1234567\", \"digest\": \"sha-256\", \"pin\": \""
                + pin + "\", \"alias\": \"" + alias + "\", \"archivo\": [{\"id\": \"h1\", \"base64\": \"" + hash
                + "\"}, {\"id\": \"h2\", \"base64\": \"" + hash + "\"}]}", "Content-Type", "application/json");
    }

    private static JsonNode cuerpo(HttpResponse<String> respuesta, int estado) throws Exception {
        // The body is passed as the assertion message so a wrong status shows the server's reply.
        assertEquals(estado, respuesta.statusCode(), respuesta.body());
        return new ObjectMapper().readTree(respuesta.body());
    }

    private static String error(HttpResponse<String> respuesta) throws Exception {
        return cuerpo(respuesta, 500).get("error").getTextValue();
    }

    @Test
    void firmaPdfsConCertificadoDeSoftware() throws Exception {
        verificarPdfs(cuerpo(firmarPdf(true, "7654321", "clave123", pdf()), 200), "7654321");
    }

    @Test
    void firmaPdfsConToken() throws Exception {
        verificarPdfs(cuerpo(firmarPdf(false, "1234567", "123456", pdf()), 200), "1234567");
    }

    @Test
    void erroresDeFirmaPdf() throws Exception {
        // A wrong PIN gives the same message for the token and for the software certificate.
        assertEquals("El PIN es incorrecto.", error(firmarPdf(false, "1234567", "000000", pdf())));
        assertEquals("El PIN es incorrecto.", error(firmarPdf(true, "7654321", "otra", pdf())));
        // An unknown CI such as 999 must appear in the error text.
        assertTrue(error(firmarPdf(false, "999", "123456", pdf())).contains("999"));
        // Answering the dialog with null must be reported as a cancellation with status 500.
        assertEquals("El firmante canceló la firma.", error(firmarPdf(false, "1234567", null, pdf())));
        // A payload for 'a' other than a generated PDF must yield an error that names file 'a'.
        assertTrue(error(firmarPdf(true, "7654321", "clave123", "bm8gZXMgcGRm")).contains("'a'"));
    }

    @Test
    void firmaHashesConToken() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATOS.getBytes(StandardCharsets.UTF_8));
        JsonNode cuerpo = cuerpo(firmarHash("123456", "firma", Base64.getEncoder().encodeToString(hash)), 200);
        X509Certificate certificado = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(cuerpo.get("certificate").getTextValue())));
        assertEquals("RSA", cuerpo.get("encryptionAlgorithm").getTextValue());
        // The signer's certificate must be the first entry of the returned chain.
        assertEquals(cuerpo.get("certificate"), cuerpo.get("certificateChain").get(0));
        assertEquals(2, cuerpo.get("files").size());
        for (JsonNode firma : cuerpo.get("files")) {
            Signature verificador = Signature.getInstance("SHA256withRSA");
            verificador.initVerify(certificado);
            verificador.update(DATOS.getBytes(StandardCharsets.UTF_8));
            // Verifying over DATOS itself, not the digest, shows that each returned value is a
            // full SHA256withRSA signature over the data whose hash was sent.
            assertTrue(verificador.verify(Base64.getDecoder().decode(firma.get("base64").getTextValue())));
        }
    }

    @Test
    void erroresDeFirmaHash() throws Exception {
        // A 32-byte value, the SHA-256 length, is enough for these error cases, which fail before
        // any signature is checked.
        String hash = Base64.getEncoder().encodeToString(new byte[32]);
        assertEquals("El PIN es incorrecto.", error(firmarHash("000000", "firma", hash)));
        // An unknown alias must be quoted in the error.
        assertTrue(error(firmarHash("123456", "otra", hash)).contains("'otra'"));
        // A hash value of another form must give an error that names 'h1', the first file.
        assertTrue(error(firmarHash("123456", "firma", "AAAA")).contains("'h1'"));

        // A blank PIN is sent through conPin and the dialog is answered with null; this
        // cancellation is expected to return 200 with a message and no files.
        JsonNode cancelacion = cuerpo(conPin(() -> firmarHash(" ", "firma", hash), null), 200);
        assertEquals("El firmante canceló la firma.", cancelacion.get("message").getTextValue());
        assertEquals(0, cancelacion.get("files").size());
    }

    private static String pdf() throws Exception {
        // A one-page empty document, saved in memory and encoded as base64 for the request body.
        try (PDDocument documento = new PDDocument()) {
            documento.addPage(new PDPage());
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            documento.save(salida);
            return Base64.getEncoder().encodeToString(salida.toByteArray());
        }
    }

    /** Each signed PDF holds a CMS signature that verifies over its byte range. */
    private static void verificarPdfs(JsonNode cuerpo, String ci) throws Exception {
        assertEquals(2, cuerpo.get("files").size());
        for (JsonNode archivo : cuerpo.get("files")) {
            byte[] pdf = Base64.getDecoder().decode(archivo.get("base64").getTextValue());
            try (PDDocument documento = Loader.loadPDF(pdf)) {
                // Only the last signature dictionary is checked, which is the one added by the
                // service.
                PDSignature firma = documento.getLastSignatureDictionary();
                // getSignedContent gives the bytes covered by the byte range and getContents gives
                // the CMS blob, so the signature is checked as detached.
                CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(firma.getSignedContent(pdf)),
                        firma.getContents(pdf));
                SignerInformation firmante = cms.getSignerInfos().getSigners().iterator().next();
                X509CertificateHolder certificado = (X509CertificateHolder) cms.getCertificates()
                        .getMatches(firmante.getSID()).iterator().next();
                assertTrue(firmante.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificado)));
                // The subject must carry the CI given as SERIALNUMBER, which tells the token's
                // certificate from the software one.
                assertTrue(certificado.getSubject().toString().contains("SERIALNUMBER=" + ci));
            }
        }
    }
}
