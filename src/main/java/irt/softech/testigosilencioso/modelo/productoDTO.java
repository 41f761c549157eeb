/*
 * Holds, as plain text, the owner and product fields of one registered product, with one getter
 * and one setter per field. No value is checked or converted: all start null, and each setter
 * overwrites the field with what it gets, null included. The owner, location, use and registration
 * fields match the device record's; descripcion, mac, codigoBarras and numFactura belong only to
 * products.
 */
package irt.softech.testigosilencioso.modelo;

/**
 * One registered product with its owner, as Productos reads it from the look-up service.
 */
public class productoDTO {

    /**
     * All fields are Strings, so values such as numFactura or codigoBarras keep any leading zeros
     * or letters they were given and compare as text.
     */
    private String tipoid, numid, nombres, apellidos, tel, telEmergencia, correo, descripcion,
            serial, marca, modelo, mac, codigoBarras, numFactura, usoproducto, departamento,
            municipio, poblado, fechaRegistro, codigoUnico;

    public String getTipoid() {
        return tipoid;
    }

    public void setTipoid(String tipoid) {
        this.tipoid = tipoid;
    }

    public String getNumid() {
        return numid;
    }

    public void setNumid(String numid) {
        this.numid = numid;
    }

    public String getNombres() {
        return nombres;
    }

    public void setNombres(String nombres) {
        this.nombres = nombres;
    }

    public String getApellidos() {
        return apellidos;
    }

    public void setApellidos(String apellidos) {
        this.apellidos = apellidos;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getTelEmergencia() {
        return telEmergencia;
    }

    public void setTelEmergencia(String telEmergencia) {
        this.telEmergencia = telEmergencia;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    /**
     * descripcion is free text, with no length or content limit here.
     */
    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    /**
     * This field is named mac, while the device record calls it dirmac, so code that maps between
     * the two must use each class's own accessors.
     */
    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getCodigoBarras() {
        return codigoBarras;
    }

    public void setCodigoBarras(String codigoBarras) {
        this.codigoBarras = codigoBarras;
    }

    public String getNumFactura() {
        return numFactura;
    }

    public void setNumFactura(String numFactura) {
        this.numFactura = numFactura;
    }

    /**
     * usoproducto is text here, even though the registration requests send a number for it.
     */
    public String getUsoproducto() {
        return usoproducto;
    }

    public void setUsoproducto(String usoproducto) {
        this.usoproducto = usoproducto;
    }

    /**
     * departamento, municipio and poblado are kept apart, and nothing here keeps them consistent
     * with one another.
     */
    public String getDepartamento() {
        return departamento;
    }

    public void setDepartamento(String departamento) {
        this.departamento = departamento;
    }

    public String getMunicipio() {
        return municipio;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }

    public String getPoblado() {
        return poblado;
    }

    public void setPoblado(String poblado) {
        this.poblado = poblado;
    }

    /**
     * Not parsed as a date; a record whose date was never set returns null.
     */
    public String getFechaRegistro() {
        return fechaRegistro;
    }

    public void setFechaRegistro(String fechaRegistro) {
        this.fechaRegistro = fechaRegistro;
    }

    public String getCodigoUnico() {
        return codigoUnico;
    }

    /**
     * Nothing here keeps codigoUnico different between records.
     */
    public void setCodigoUnico(String codigoUnico) {
        this.codigoUnico = codigoUnico;
    }
}
