package com.dradelor.printer;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int ic_gulani_launcher_background = 2131034208;
        public static int ink = 2131034209;
        public static int ink_soft = 2131034210;
        public static int live = 2131034211;
        public static int paper = 2131034868;
        public static int rule = 2131034879;
        public static int white = 2131034892;

        private color() {
        }
    }

    public static final class drawable {
        public static int dot_live = 2131165319;
        public static int gulani_launch = 2131165320;
        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;
        public static int ic_printer = 2131165340;
        public static int logo3 = 2131165343;
        public static int sheet_paper = 2131165415;
        public static int torn_edge = 2131165419;

        private drawable() {
        }
    }

    public static final class id {
        public static int main = 2131230962;
        public static int pickerHelp = 2131231071;
        public static int pickerTitle = 2131231072;
        public static int printButton = 2131231077;
        public static int printerAddress = 2131231078;
        public static int printerList = 2131231079;
        public static int printerName = 2131231080;
        public static int selectPrinterButton = 2131231114;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_print_receipt = 2131427357;
        public static int dialog_printer_picker = 2131427374;
        public static int item_printer = 2131427377;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_gulani_launcher = 2131558400;
        public static int ic_gulani_launcher_foreground = 2131558401;
        public static int ic_gulani_launcher_round = 2131558402;
        public static int ic_launcher = 2131558403;
        public static int ic_launcher_foreground = 2131558404;
        public static int ic_launcher_round = 2131558405;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int caller_refused = 2131689515;
        public static int permission_body = 2131689633;
        public static int permission_open_settings = 2131689634;
        public static int permission_title = 2131689635;
        public static int picker_empty_body = 2131689636;
        public static int picker_empty_title = 2131689637;
        public static int picker_help_duplicates = 2131689638;
        public static int picker_help_failed = 2131689639;
        public static int picker_help_plain = 2131689640;
        public static int picker_title = 2131689641;
        public static int picker_title_retry = 2131689642;
        public static int picker_unnamed = 2131689643;
        public static int receipt_layout_failed = 2131689644;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_GulaniThermalPrintingService = 2131755097;
        public static int Theme_GulaniThermalPrintingService = 2131755560;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
