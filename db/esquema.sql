-- Esquema de lorvebex para MariaDB: las tablas y columnas que leen o escriben los procesos
-- de 001_lorvebex y 002_lorvebex. El mismo archivo crea la base local y la de línea.
CREATE TABLE IF NOT EXISTS sys_sucursales(
    id_sucursal INT AUTO_INCREMENT PRIMARY KEY,
    nombre VARCHAR(100),
    intervalo_sinc INT,
    acceso INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS sys_users(
    id_usuario INT AUTO_INCREMENT PRIMARY KEY,
    id_equivalente INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS sys_archivos_descarga(
    id_archivo INT AUTO_INCREMENT PRIMARY KEY,
    nombre_archivo VARCHAR(255),
    ruta_origen VARCHAR(255),
    ruta_destino VARCHAR(255),
    descargado INT DEFAULT 0,
    id_sucursal INT
);
CREATE TABLE IF NOT EXISTS ec_sincronizacion_registros(
    id_registro_sincronizacion INT AUTO_INCREMENT PRIMARY KEY,
    sucursal_de_cambio INT,
    id_sucursal INT,
    tabla VARCHAR(100),
    id_registro INT,
    tipo INT,
    id_modulo_sincronizacion INT,
    instruccion_sql TEXT,
    id_unico INT DEFAULT 0,
    regresa_id_equivalente INT DEFAULT 0,
    descripcion VARCHAR(255),
    fecha DATETIME,
    campo_llave VARCHAR(100),
    id_equivalente INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS ec_clientes(
    id_cliente INT AUTO_INCREMENT PRIMARY KEY,
    nombre VARCHAR(255),
    telefono VARCHAR(50),
    telefono_2 VARCHAR(50),
    movil VARCHAR(50),
    contacto VARCHAR(255),
    email VARCHAR(255),
    dias_credito INT,
    maximo_adeudo DECIMAL(12,2),
    es_cliente INT,
    monto_desc DECIMAL(12,2),
    porc_desc DECIMAL(12,2),
    min_compra_desc DECIMAL(12,2),
    fecha_alta DATETIME,
    id_sucursal INT,
    id_equivalente INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS ec_pedidos(
    id_pedido INT AUTO_INCREMENT PRIMARY KEY,
    folio_pedido VARCHAR(50),
    folio_nv VARCHAR(50),
    folio_factura VARCHAR(50),
    folio_cotizacion VARCHAR(50),
    id_cliente INT,
    id_estatus INT,
    id_moneda INT,
    fecha_alta DATETIME,
    fecha_factura DATETIME,
    id_direccion INT,
    direccion VARCHAR(255),
    id_razon_social INT,
    subtotal DECIMAL(12,2),
    iva DECIMAL(12,2),
    ieps DECIMAL(12,2),
    total DECIMAL(12,2),
    dias_proximo INT,
    pagado INT DEFAULT 0,
    surtido INT,
    enviado INT,
    id_sucursal INT,
    id_usuario INT,
    fue_cot INT,
    facturado INT,
    id_tipo_envio INT,
    descuento DECIMAL(12,2),
    id_razon_factura INT,
    folio_abono VARCHAR(50),
    correo VARCHAR(255),
    facebook VARCHAR(255),
    modificado INT DEFAULT 0,
    id_equivalente INT DEFAULT 0,
    tipo_pedido INT,
    id_status_agrupacion INT,
    id_cajero INT DEFAULT 0,
    id_devoluciones VARCHAR(100),
    venta_validada INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS ec_pedidos_detalle(
    id_pedido_detalle INT AUTO_INCREMENT PRIMARY KEY,
    id_pedido INT,
    id_producto INT,
    cantidad DECIMAL(12,2),
    precio DECIMAL(12,2),
    monto DECIMAL(12,2),
    iva DECIMAL(12,2),
    ieps DECIMAL(12,2),
    cantidad_surtida DECIMAL(12,2),
    descuento DECIMAL(12,2),
    modificado INT DEFAULT 0,
    es_externo INT,
    id_precio INT,
    id_equivalente INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS ec_pedido_pagos(
    id_pedido_pago INT AUTO_INCREMENT PRIMARY KEY,
    id_pedido INT,
    id_tipo_pago INT,
    fecha DATE,
    hora TIME,
    monto DECIMAL(12,2),
    referencia VARCHAR(255),
    id_moneda INT,
    tipo_cambio DECIMAL(12,2),
    id_nota_credito INT,
    id_cxc INT,
    exportado INT,
    es_externo INT,
    id_cajero INT DEFAULT 0,
    id_equivalente INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS ec_pedidos_validacion_usuarios(
    id_pedido_validacion INT AUTO_INCREMENT PRIMARY KEY,
    id_pedido_detalle INT,
    id_producto INT,
    id_proveedor_producto INT,
    piezas_validadas INT,
    piezas_devueltas INT,
    id_usuario INT,
    id_sucursal INT,
    fecha_alta DATETIME,
    id_equivalente INT DEFAULT 0,
    sincronizar INT DEFAULT 1
);
CREATE TABLE IF NOT EXISTS ec_devolucion(
    id_devolucion INT AUTO_INCREMENT PRIMARY KEY,
    id_usuario INT,
    id_sucursal INT,
    fecha DATE,
    hora TIME,
    id_pedido INT,
    folio VARCHAR(50),
    es_externo INT,
    status INT,
    observaciones VARCHAR(255),
    tipo_sistema INT,
    id_status_agrupacion INT,
    id_equivalente INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS ec_devolucion_detalle(
    id_devolucion_detalle INT AUTO_INCREMENT PRIMARY KEY,
    id_devolucion INT,
    id_producto INT,
    cantidad DECIMAL(12,2),
    id_pedido_detalle INT,
    id_proveedor_producto INT
);
CREATE TABLE IF NOT EXISTS ec_devolucion_pagos(
    id_devolucion_pago INT AUTO_INCREMENT PRIMARY KEY,
    id_devolucion INT,
    id_tipo_pago INT,
    monto DECIMAL(12,2),
    referencia VARCHAR(255),
    es_externo INT,
    fecha DATE,
    hora TIME,
    id_cajero INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS ec_movimiento_almacen(
    id_movimiento_almacen INT AUTO_INCREMENT PRIMARY KEY,
    id_tipo_movimiento INT,
    id_usuario INT,
    id_sucursal INT,
    fecha DATE,
    hora TIME,
    observaciones VARCHAR(255),
    id_pedido INT,
    id_orden_compra INT,
    lote VARCHAR(50),
    id_maquila INT,
    id_transferencia INT,
    id_almacen INT,
    status_agrupacion INT,
    ultima_sincronizacion DATETIME,
    ultima_actualizacion DATETIME,
    id_equivalente INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS ec_movimiento_detalle(
    id_movimiento_almacen_detalle INT AUTO_INCREMENT PRIMARY KEY,
    id_movimiento INT,
    id_producto INT,
    cantidad DECIMAL(12,2),
    cantidad_surtida DECIMAL(12,2),
    id_pedido_detalle INT,
    id_oc_detalle INT,
    id_proveedor_producto INT,
    id_equivalente INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS ec_movimiento_detalle_proveedor_producto(
    id_movimiento_detalle_proveedor_producto INT AUTO_INCREMENT PRIMARY KEY,
    id_movimiento_almacen_detalle INT,
    id_proveedor_producto INT,
    cantidad DECIMAL(12,2),
    fecha_registro DATETIME,
    id_sucursal INT,
    status_agrupacion INT,
    id_tipo_movimiento INT,
    id_almacen INT,
    id_pedido_validacion INT,
    id_equivalente INT DEFAULT 0,
    sincronizar INT DEFAULT 1
);
