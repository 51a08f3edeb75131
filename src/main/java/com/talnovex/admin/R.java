package com.talnovex.admin;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int bg_card = 2131034146;
        public static int bg_card2 = 2131034147;
        public static int bg_dark = 2131034148;
        public static int blue = 2131034149;
        public static int border = 2131034150;
        public static int green = 2131034209;
        public static int purple = 2131034873;
        public static int red = 2131034874;
        public static int text_muted = 2131034887;
        public static int text_primary = 2131034888;
        public static int text_secondary = 2131034889;
        public static int transparent = 2131034892;
        public static int white = 2131034893;
        public static int yellow = 2131034894;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_accent = 2131165305;
        public static int bg_input = 2131165306;
        public static int bg_rounded = 2131165307;

        private drawable() {
        }
    }

    public static final class id {
        public static int bottom_nav = 2131230814;
        public static int btnAddRep = 2131230819;
        public static int btnAddRest = 2131230820;
        public static int btnAsignar = 2131230821;
        public static int btnCancelar = 2131230822;
        public static int btnEditar = 2131230823;
        public static int btnLogin = 2131230824;
        public static int btnPass = 2131230825;
        public static int btnRefreshMapa = 2131230826;
        public static int btnSalir = 2131230827;
        public static int btnToggle = 2131230828;
        public static int btnVerIncidencias = 2131230829;
        public static int cardAlerta = 2131230834;
        public static int cardIncidencias = 2131230835;
        public static int cardOcupado = 2131230836;
        public static int cardOffline = 2131230837;
        public static int cardOnline = 2131230838;
        public static int container = 2131230861;
        public static int etBuscarRep = 2131230915;
        public static int etBuscarRest = 2131230916;
        public static int etEmail = 2131230917;
        public static int etPass = 2131230918;
        public static int nav_dashboard = 2131231040;
        public static int nav_mapa = 2131231041;
        public static int nav_mas = 2131231042;
        public static int nav_pedidos = 2131231043;
        public static int nav_repartidores = 2131231044;
        public static int rvIncidencias = 2131231112;
        public static int rvPedidos = 2131231113;
        public static int rvRepartidores = 2131231114;
        public static int rvRestaurantes = 2131231115;
        public static int swipe = 2131231177;
        public static int swipeInc = 2131231178;
        public static int swipePedidos = 2131231179;
        public static int swipeRep = 2131231180;
        public static int swipeRest = 2131231181;
        public static int tabActivos = 2131231182;
        public static int tabHoy = 2131231183;
        public static int tvActivo = 2131231230;
        public static int tvAvatar = 2131231231;
        public static int tvDireccion = 2131231232;
        public static int tvError = 2131231233;
        public static int tvEstado = 2131231234;
        public static int tvIcon = 2131231235;
        public static int tvIncCount = 2131231236;
        public static int tvIncDescripcion = 2131231237;
        public static int tvIncHora = 2131231238;
        public static int tvIncPedido = 2131231239;
        public static int tvIncRec = 2131231240;
        public static int tvIncRepartidor = 2131231241;
        public static int tvIncTipo = 2131231242;
        public static int tvNombre = 2131231243;
        public static int tvOcupado = 2131231244;
        public static int tvOffline = 2131231245;
        public static int tvOnline = 2131231246;
        public static int tvPedEntregado = 2131231247;
        public static int tvPedEstado = 2131231248;
        public static int tvPedFecha = 2131231249;
        public static int tvPedHora = 2131231250;
        public static int tvPedId = 2131231251;
        public static int tvPedNota = 2131231252;
        public static int tvPedPendiente = 2131231253;
        public static int tvPedRepartidor = 2131231254;
        public static int tvPedRestaurante = 2131231255;
        public static int tvPedTotal = 2131231256;
        public static int tvRolBadge = 2131231257;
        public static int tvSinRep = 2131231258;
        public static int tvTelefono = 2131231259;
        public static int tvTiempo = 2131231260;
        public static int webViewMapa = 2131231275;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int fragment_dashboard = 2131427374;
        public static int fragment_incidencias = 2131427375;
        public static int fragment_mapa = 2131427376;
        public static int fragment_pedidos = 2131427377;
        public static int fragment_repartidores = 2131427378;
        public static int fragment_restaurantes = 2131427379;
        public static int item_incidencia = 2131427380;
        public static int item_pedido = 2131427381;
        public static int item_repartidor = 2131427382;
        public static int item_restaurante = 2131427383;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820555;

        private style() {
        }
    }
}
