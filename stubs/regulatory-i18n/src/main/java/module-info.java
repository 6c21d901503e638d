// Stand-in for the maker's regulatory.i18n module: only what regulatory.beans uses.
module regulatory.i18n {
    exports com.raltafen.acrs.tools.i18n;
}
