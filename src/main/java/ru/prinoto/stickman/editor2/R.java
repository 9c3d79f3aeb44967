package ru.prinoto.stickman.editor2;

public final class R {
    public static final class xml {
        public static int editor_prefs=0x7f040000;
    }
    public static final class styleable {
        public static final int[] ColorBars = {
                0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009,
                0x7f01000a
        };
        public static int ColorBars_bar_length = 1;
        public static int ColorBars_bar_orientation_horizontal = 4;
        public static int ColorBars_bar_pointer_halo_radius = 3;
        public static int ColorBars_bar_pointer_radius = 2;
        public static int ColorBars_bar_thickness = 0;
        public static final int[] ColorPicker = {
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004, 0x7f010005
        };
        public static int ColorPicker_color_center_halo_radius = 3;
        public static int ColorPicker_color_center_radius = 2;
        public static int ColorPicker_color_pointer_halo_radius = 5;
        public static int ColorPicker_color_pointer_radius = 4;
        public static int ColorPicker_color_wheel_radius = 0;
        public static int ColorPicker_color_wheel_thickness = 1;
    }
    public static final class string {

        public static int add_point=0x7f07000e;



        public static int app_name=0x7f070000;



        public static int att_sett_master=0x7f070015;



        public static int att_sett_none=0x7f070014;



        public static int att_sett_slave=0x7f070016;



        public static int attachment_settings=0x7f070013;



        public static int brush_opacity=0x7f070019;



        public static int brush_size=0x7f070018;



        public static int cancel=0x7f070022;



        public static int cannot_item=0x7f070028;



        public static int choosefn=0x7f07001b;



        public static int click_load_custom=0x7f070004;



        public static int close=0x7f07001e;



        public static int cut_advice=0x7f070025;



        public static int del_edge=0x7f070011;



        public static int del_point=0x7f07000f;



        public static int delete=0x7f07001f;



        public static int deleted=0x7f070023;



        public static int ed_demo_warning=0x7f07000b;



        public static int edit_edge=0x7f070012;



        public static int edit_item=0x7f070003;



        public static int edit_point=0x7f070010;



        public static int edit_selected=0x7f070008;



        public static int editing_edge=0x7f07000d;



        public static int editing_point=0x7f07000c;



        public static int editor_bg=0x7f070007;



        public static int got_it=0x7f070024;



        public static int ill_filename=0x7f07001a;



        public static int item_preview=0x7f07000a;



        public static int item_was_saved_as=0x7f070006;



        public static int load=0x7f07001d;



        public static int new_item=0x7f070009;



        public static int ok=0x7f070021;



        public static int open=0x7f07001c;



        public static int pick_bg_color=0x7f070026;



        public static int pick_brush_color=0x7f070027;



        public static int point_fixed=0x7f070017;



        public static int reset_edge=0x7f070002;



        public static int save=0x7f070001;



        public static int savingitem=0x7f070005;



        public static int settings=0x7f070020;





    }
    public static final class menu {
        public static int editor_menu=0x7f0e0000;
    }
    public static final class layout {
        public static int color_picker=0x7f03000b;
        public static int color_picker_lay=0x7f03000c;
        public static int cut_item_setup=0x7f030024;
        public static int cut_item_vector=0x7f030025;
        public static int demo_bezier=0x7f030026;
        public static int painter=0x7f030040;
        public static int palette=0x7f030041;
        public static int raster=0x7f030046;
        public static int skeleton=0x7f030049;
    }
    public static final class id {

        public static int LinearLayout2=0x7f09002f;
        public static int add_edge=0x7f0900e9;
        public static int apply=0x7f09007c;
        public static int close_brush_sett=0x7f0900d8;
        public static int color_container=0x7f090078;
        public static int color_frag=0x7f090079;
        public static int controls_raster=0x7f0900d9;
        public static int copy=0x7f0900b6;
        public static int cut_methods=0x7f09007d;
        public static int delete=0x7f09005d;
        public static int demo_bezier=0x7f090081;
        public static int demo_show=0x7f090082;
        public static int detach_mode=0x7f0900b0;
        public static int do_create_item=0x7f090076;
        public static int ed_item_preview=0x7f090126;
        public static int edit_draw=0x7f0900ec;
        public static int edit_view=0x7f0900e8;
        public static int editor_edit=0x7f090124;
        public static int editor_new=0x7f090122;
        public static int editor_open_item=0x7f090123;
        public static int editor_save=0x7f090121;
        public static int editor_settings=0x7f090125;
        public static int explain=0x7f090083;
        public static int frag_container=0x7f09002e;
        public static int got_it=0x7f090084;
        public static int item_preview=0x7f090075;
        public static int level_down=0x7f0900b5;
        public static int level_up=0x7f0900b4;
        public static int makechar=0x7f0900b7;
        public static int move_down=0x7f0900ee;
        public static int move_up=0x7f0900ed;
        public static int opacitybar=0x7f090033;
        public static int open_brush_sett=0x7f0900d5;
        public static int palette_cont=0x7f0900d7;
        public static int palette_grip=0x7f0900bf;
        public static int pick_albums=0x7f09007f;
        public static int pick_camera=0x7f09007e;
        public static int picker=0x7f090030;
        public static int picker_ok=0x7f090034;
        public static int raster_bg=0x7f0900da;
        public static int raster_brush=0x7f0900df;
        public static int raster_circle=0x7f0900dc;
        public static int raster_erase=0x7f0900e0;
        public static int raster_fill=0x7f0900de;
        public static int raster_frame=0x7f0900d4;
        public static int raster_square=0x7f0900dd;
        public static int raster_undo=0x7f0900e1;
        public static int seek_border_width=0x7f09007a;
        public static int seek_brush_width=0x7f0900d6;
        public static int select_color=0x7f090077;
        public static int sf=0x7f0900b1;
        public static int sf_apply=0x7f0900ae;
        public static int sf_cancel=0x7f0900af;
        public static int sf_test=0x7f0900b3;
        public static int sf_undo=0x7f0900b2;
        public static int skel_undo=0x7f0900eb;
        public static int surface=0x7f09007b;
        public static int svbar=0x7f090031;
        public static int test=0x7f090080;
        public static int tool_bezier=0x7f0900bc;
        public static int tool_circle=0x7f0900bb;
        public static int tool_fill=0x7f0900be;
        public static int tool_freehand=0x7f0900b9;
        public static int tool_sel=0x7f0900b8;
        public static int tool_square=0x7f0900ba;
        public static int tool_stroke=0x7f0900bd;
        public static int tools_string=0x7f0900db;
        public static int valbar=0x7f090032;
        public static int view=0x7f0900ea;
    }
    public static final class drawable {

        public static int albums=0x7f020001;
        public static int apply=0x7f020002;
        public static int arrow_left=0x7f020004;
        public static int arrow_right=0x7f020005;
        public static int bad=0x7f02000b;
        public static int black_denim=0x7f02000f;
        public static int black_thread=0x7f020010;
        public static int cam_shot=0x7f020013;
        public static int checkers=0x7f020015;
        public static int color=0x7f020016;
        public static int demo_bez=0x7f020061;
        public static int demo_bez1=0x7f020062;
        public static int demo_bez2=0x7f020063;
        public static int demo_bez3=0x7f020064;
        public static int demo_bez4=0x7f020065;
        public static int demo_bez5=0x7f020066;
        public static int demo_bez6=0x7f020067;
        public static int demo_bez7=0x7f020068;
        public static int demo_bez8=0x7f020069;
        public static int dolph=0x7f02006a;
        public static int draw_mode_btn=0x7f02006c;
        public static int ed_add_point=0x7f02006d;
        public static int ed_brush=0x7f02006e;
        public static int ed_del_point=0x7f02006f;
        public static int ed_eraser_off=0x7f020070;
        public static int ed_eraser_on=0x7f020071;
        public static int ed_left=0x7f020072;
        public static int ed_right=0x7f020073;
        public static int ed_spanner=0x7f020074;
        public static int ed_undo=0x7f020075;
        public static int empty=0x7f020076;
        public static int eraser_btn=0x7f020077;
        public static int face_mask=0x7f020078;
        public static int grey_settings=0x7f020086;
        public static int ic_launcher=0x7f02008a;
        public static int icon=0x7f02008f;
        public static int mode_draw=0x7f020098;
        public static int mode_nav_off=0x7f020099;
        public static int mode_nav_on=0x7f02009a;
        public static int mode_skeleton=0x7f02009b;
        public static int nav_mode_btn=0x7f0200ac;
        public static int qqq=0x7f0200c6;
        public static int raster_apply=0x7f0200c7;
        public static int raster_bg=0x7f0200c8;
        public static int raster_brush=0x7f0200c9;
        public static int raster_brush_disabled=0x7f0200ca;
        public static int raster_brush_enabled=0x7f0200cb;
        public static int raster_circle=0x7f0200cc;
        public static int raster_circle_disabled=0x7f0200cd;
        public static int raster_circle_enabled=0x7f0200ce;
        public static int raster_erase_disabled=0x7f0200cf;
        public static int raster_erase_enabled=0x7f0200d0;
        public static int raster_eraser=0x7f0200d1;
        public static int raster_fill=0x7f0200d2;
        public static int raster_fill_disabled=0x7f0200d3;
        public static int raster_fill_enabled=0x7f0200d4;
        public static int raster_square=0x7f0200d5;
        public static int raster_square_disabled=0x7f0200d6;
        public static int raster_square_enabled=0x7f0200d7;
        public static int raster_undo=0x7f0200d8;
        public static int raster_undo_enabled=0x7f0200d9;
        public static int raster_undo_pressed=0x7f0200da;
        public static int small_plus=0x7f0200e9;
        public static int tile_landing=0x7f0200f6;
        public static int toast=0x7f0200f9;
        public static int tool_bezier=0x7f0200fc;
        public static int tool_bezier_1=0x7f0200fd;
        public static int tool_bezier_2=0x7f0200fe;
        public static int tool_circle=0x7f0200ff;
        public static int tool_circle_1=0x7f020100;
        public static int tool_circle_2=0x7f020101;
        public static int tool_draw=0x7f020102;
        public static int tool_draw_1=0x7f020103;
        public static int tool_draw_2=0x7f020104;
        public static int tool_fill=0x7f020105;
        public static int tool_sel=0x7f020106;
        public static int tool_sel_1=0x7f020107;
        public static int tool_sel_2=0x7f020108;
        public static int tool_selector=0x7f020109;
        public static int tool_square=0x7f02010a;
        public static int tool_square_1=0x7f02010b;
        public static int tool_square_2=0x7f02010c;
        public static int tool_stroke=0x7f02010d;
        public static int tools_bg=0x7f02010e;
        public static int triangle=0x7f020111;
    }
    public static final class dimen {
        public static int bar_length=0x7f06000a;
        public static int bar_pointer_halo_radius=0x7f06000c;
        public static int bar_pointer_radius=0x7f06000b;
        public static int bar_thickness=0x7f060009;
        public static int color_center_halo_radius=0x7f060005;
        public static int color_center_radius=0x7f060006;
        public static int color_pointer_halo_radius=0x7f060007;
        public static int color_pointer_radius=0x7f060008;
        public static int color_wheel_radius=0x7f060003;
        public static int color_wheel_thickness=0x7f060004;
        public static int eraser_size=0x7f060000;
        public static int palette_padding=0x7f060002;
        public static int palette_width=0x7f060001;
    }
    public static final class attr {
        public static int bar_length=0x7f010007;


        public static int bar_orientation_horizontal=0x7f01000a;


        public static int bar_pointer_halo_radius=0x7f010009;


        public static int bar_pointer_radius=0x7f010008;


        public static int bar_thickness=0x7f010006;


        public static int color_center_halo_radius=0x7f010003;


        public static int color_center_radius=0x7f010002;


        public static int color_pointer_halo_radius=0x7f010005;


        public static int color_pointer_radius=0x7f010004;


        public static int color_wheel_radius=0x7f010000;


        public static int color_wheel_thickness=0x7f010001;


    }
}
