/*
 * Success result of a sign-hash request, with per-file results, a certificate, its chain and an
 * encryption algorithm name. FirmadorRest treats it as the expected type, and because it has no
 * error field, an instance returned by the service is serialized whole as a 200 JSON body unless
 * serialization itself fails.
 */
package bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos;

import bo.firmadigital.jacobitus.escritorio.jetty.localhost4637.dtos.comun.IRespuestaDto;

import java.util.List;

public class FirmaHashModoSeguroRespuestaDto implements IRespuestaDto {

    /**
     * Uses the same element type as FirmaHashCancelacionRespuestaDto, so both sign-hash outcomes
     * describe files the same way.
     */
    private List<FirmaHashItemRespuestaDto> files;
    private String certificate;
    private List<String> certificateChain;
    private String encryptionAlgorithm;

    public List<FirmaHashItemRespuestaDto> getFiles() {
        return files;
    }

    public String getCertificate() {
        return certificate;
    }

    public List<String> getCertificateChain() {
        return certificateChain;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public void setFiles(List<FirmaHashItemRespuestaDto> files) {
        this.files = files;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public void setCertificateChain(List<String> certificateChain) {
        this.certificateChain = certificateChain;
    }

    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public FirmaHashModoSeguroRespuestaDto() {
    }

    public FirmaHashModoSeguroRespuestaDto(List<FirmaHashItemRespuestaDto> files,
            String certificate, List<String> certificateChain,
            String encryptionAlgorithm) {
        this.files = files;
        this.certificate = certificate;
        this.certificateChain = certificateChain;
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

}
