/**
 * Declares the module's dependencies and exports the bean conversion package to other modules.
 */
module regulatory.beans {
    requires org.apache.logging.log4j;
    requires spring.core;
    requires spring.beans;
    requires regulatory.i18n;
    requires com.google.common;
    requires org.apache.commons.io;
    requires java.desktop;
    exports com.raltafen.clm.beans;
}
