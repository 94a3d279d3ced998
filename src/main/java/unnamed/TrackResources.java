/*
 * Holds a fixed table of bundled resource paths and a parallel table of their sizes in bytes. Both
 * are interface constants, so any class that implements the interface can use them by simple name,
 * and other classes can reach them through the interface name. The two arrays are matched by
 * position: the size at index i belongs to the path at index i. They must therefore keep the same
 * length and be edited together. The paths cover images, binary data files and music files, and
 * each is written as an absolute path that starts with a slash.
 */
package unnamed;

/**
 * Fields of an interface are implicitly public, static and final, so each array exists once for
 * the whole program and gets its values when the interface is initialised. Final fixes only the
 * array references: the elements can still be written by any code that reaches them, and such a
 * write is seen everywhere.
 */
public interface TrackResources
{
	/**
	 * Original size in bytes of the resource at the same index in resourcePaths. Entries must stay
	 * in their current order, because they are addressed by position.
	 */
	int[] resourceSizes = {3878, 387, 3704, 3760, 30112, 115, 904, 368, 3772, 1665, 527, 1064, 2425, 466, 2337, 562,
			1185, 2232, 486, 2593, 635, 1281, 663, 1323, 684, 1382, 602, 1196, 691, 1430, 764, 1561, 546, 498, 426, 375,
			317, 258, 190, 134, 1865, 605, 1247, 2424, 551, 2783, 558, 1231, 2263, 433, 2877, 598, 1170, 2296, 454, 2934,
			605, 1338, 2302, 441, 2303, 1438, 644, 561, 505, 424, 360, 282, 206, 215, 622, 1250, 3207, 547, 2568, 585,
			1249, 2723, 623, 2671, 465, 388, 1316, 734, 48960, 3713, 3706, 230, 228, 194, 201, 176, 174, 1521, 1893,
			3555, 6630, 362, 126, 3793, 3783, 3796, 3786, 2961, 2986, 358, 2597, 2374, 1732, 1713, 341, 369, 135, 3665,
			33421, 3662, 1031, 3607, 1022, 3596, 3612, 1022, 6690, 265, 3352, 4468, 3223, 63, 10469, 1643, 226, 285, 267,
			245, 225, 200, 188, 150, 174, 168, 165, 154, 150, 144, 197, 182, 166, 347, 324, 289, 263, 225, 194, 172, 174,
			829, 940, 646, 1056, 503, 1007, 756, 243, 222, 208, 190, 174, 142, 193, 179, 263, 245, 227, 205, 184, 159,
			138, 187, 781, 716, 1320, 579, 605, 312, 644, 834, 1721, 1486, 1573, 1748, 1570, 1086, 1571, 1392, 409, 411,
			428, 981, 465, 255, 3598, 3822, 2723, 3640, 1454, 3479, 4059, 5322, 1312, 3692, 2754, 10536, 192, 305, 186,
			3798, 2131, 1921, 1971, 1737, 113, 1924, 352, 1571, 1356, 3804, 459, 954, 716, 992, 972, 1086, 1201, 972, 1163,
			2668, 1486, 1144, 744, 858, 2353, 945, 1315, 821, 687, 2345, 859, 15044, 11322, 3509, 9434, 13342, 513, 169};

	/**
	 * Paths run in roughly alphabetical order through the images and shared data files, then the
	 * per-area level data named by area and number, then the music files, and end with two more
	 * data files. Because entries are addressed by position, adding a path means inserting its
	 * size at the same index in resourceSizes, and removing one means removing both. A leading
	 * slash is the form that Class.getResourceAsStream reads as a path from the classpath root
	 * rather than from the class's package. One entry, /moregames, has no extension, so a lookup
	 * by name must match it exactly.
	 */
	String[] resourcePaths = {"/ability.png", "/abs.png", "/accen.png", "/acctran.png", "/animdata.bin", "/arrowtouch.png", "/arrow_Left.png",
			"/brakelights.png", "/caricon.png", "/cars.bin", "/car_audi_rs4_00.png", "/car_audi_rs4_00_scale.png", "/car_audi_rs4_angles.png",
			"/car_audi_rs4_flip.png", "/car_audi_rs4_select.png", "/car_bmw_e92_m3_00.png", "/car_bmw_e92_m3_00_scale.png",
			"/car_bmw_e92_m3_angles.png", "/car_bmw_e92_m3_flip.png", "/car_bmw_e92_m3_select.png", "/car_civ_hatch_00.png",
			"/car_civ_hatch_00_scale.png", "/car_civ_hatch_front_00.png", "/car_civ_hatch_front_00_scale.png", "/car_civ_lexus_00.png",
			"/car_civ_lexus_00_scale.png", "/car_civ_lexus_front_00.png", "/car_civ_lexus_front_00_scale.png", "/car_civ_wrx_00.png",
			"/car_civ_wrx_00_scale.png", "/car_civ_wrx_front_00.png", "/car_civ_wrx_front_00_scale.png", "/car_cop_standard_00.png",
			"/car_cop_standard_00_02.png", "/car_cop_standard_00_03.png", "/car_cop_standard_00_04.png", "/car_cop_standard_00_05.png",
			"/car_cop_standard_00_06.png", "/car_cop_standard_00_07.png", "/car_cop_standard_00_08.png", "/car_crashed_generic.png",
			"/car_mercedesbenz_sl65_amg_00.png", "/car_mercedesbenz_sl65_amg_00_scale.png", "/car_mercedesbenz_sl65_amg_angles.png",
			"/car_mercedesbenz_sl65_amg_flip.png", "/car_mercedesbenz_sl65_amg_select.png", "/car_nissan_350z_z33_00.png",
			"/car_nissan_350z_z33_00_scale.png", "/car_nissan_350z_z33_angles.png", "/car_nissan_350z_z33_flip.png",
			"/car_nissan_350z_z33_select.png", "/car_nissan_gtr_r35_00.png", "/car_nissan_gtr_r35_00_scale.png", "/car_nissan_gtr_r35_angles.png",
			"/car_nissan_gtr_r35_flip.png", "/car_nissan_gtr_r35_select.png", "/car_porsche_911_turbo_00.png", "/car_porsche_911_turbo_00_scale.png",
			"/car_porsche_911_turbo_angles.png", "/car_porsche_911_turbo_flip.png", "/car_porsche_911_turbo_select.png", "/car_sedan_00.png",
			"/car_sedan_front_00.png", "/car_sedan_front_00_02.png", "/car_sedan_front_00_03.png", "/car_sedan_front_00_04.png",
			"/car_sedan_front_00_05.png", "/car_sedan_front_00_06.png", "/car_sedan_front_00_07.png", "/car_sedan_front_00_08.png",
			"/car_shelby_gt500kr_00.png", "/car_shelby_gt500kr_00_scale.png", "/car_shelby_gt500kr_angles.png", "/car_shelby_gt500kr_flip.png",
			"/car_shelby_gt500kr_select.png", "/car_volkswagen_golf_r32_00.png", "/car_volkswagen_golf_r32_00_scale.png",
			"/car_volkswagen_golf_r32_angles.png", "/car_volkswagen_golf_r32_flip.png", "/car_volkswagen_golf_r32_select.png",
			"/color.bin", "/cop_lights.png", "/driftsmoke.png", "/events.bin", "/game_title.png", "/grass_downtown_dark.png",
			"/grass_downtown_light.png", "/grass_industrial_dark.png", "/grass_industrial_light.png", "/grass_outskirts_dark.png",
			"/grass_outskirts_light.png", "/grass_suburbs_dark.png", "/grass_suburbs_light.png", "/highlight.png", "/hud.png",
			"/hud_startinglights.png", "/image.bin", "/impact_sparks.png", "/indicator.png", "/ingame_arrow_left_40x40.png",
			"/ingame_arrow_left_40x40_sel.png", "/ingame_arrow_right_40x40.png", "/ingame_arrow_right_40x40_sel.png",
			"/ingame_icons_acceleration_30x30.png", "/ingame_icons_acceleration_30x30_sel.png", "/ingame_icons_arrows_30x30.png",
			"/ingame_icons_brake_30x30.png", "/ingame_icons_brake_30x30_sel.png", "/ingame_icons_clock_30x30.png",
			"/ingame_icons_clock_30x30_sel.png", "/ingame_icons_pause_30x30.png", "/ingame_icons_pause_30x30_sel.png",
			"/loading.png", "/lock.png", "/menus.png", "/menu_arrow_right_20x20.png", "/menu_arrow_right_20x20_selected.png",
			"/menu_arrow_up_30x30.png", "/menu_arrow_up_selected_30x30.png", "/menu_softkey_back_30x15.png",
			"/menu_softkey_ok_30x15.png", "/menu_softkey_pause_30x15.png", "/menu_title_banner_magenta.png",
			"/menu_trophy_icon.png", "/mg_bejeweled.png", "/mg_spore.png", "/mg_tetris.png", "/moregames", "/narrator.png",
			"/nitro_flames.png", "/objects.bin", "/object_construction_barrier_destroyed_01.png",
			"/object_construction_barrier_destroyed_02.png", "/object_construction_barrier_destroyed_03.png",
			"/object_construction_barrier_destroyed_04.png", "/object_construction_barrier_destroyed_05.png",
			"/object_construction_barrier_destroyed_06.png", "/object_construction_barrier_destroyed_07.png",
			"/object_construction_barrier_destroyed_08.png", "/object_construction_barrier_destroyed_b_01.png",
			"/object_construction_barrier_destroyed_b_02.png", "/object_construction_barrier_destroyed_b_03.png",
			"/object_construction_barrier_destroyed_b_04.png", "/object_construction_barrier_destroyed_b_05.png",
			"/object_construction_barrier_destroyed_b_06.png", "/object_construction_barrier_destroyed_b_07.png",
			"/object_construction_barrier_destroyed_b_08.png", "/object_construction_barrier_idle_01.png",
			"/object_construction_barrier_idle_02.png", "/object_construction_barrier_idle_03.png", "/object_construction_barrier_idle_04.png",
			"/object_construction_barrier_idle_05.png", "/object_construction_barrier_idle_06.png", "/object_construction_barrier_idle_07.png",
			"/object_construction_barrier_idle_08.png", "/object_oil_drum_01.png", "/object_oil_drum_destroyed_01.png",
			"/object_road_closed_barrier_01.png", "/object_road_closed_barrier_destroyed_a_01.png",
			"/object_road_closed_barrier_destroyed_c_01.png", "/object_road_closed_sign_01.png", "/object_road_closed_sign_destroyed_01.png",
			"/object_road_cone_01.png", "/object_road_cone_02.png", "/object_road_cone_03.png", "/object_road_cone_04.png",
			"/object_road_cone_05.png", "/object_road_cone_06.png", "/object_road_cone_07.png", "/object_road_cone_08.png",
			"/object_road_cone_destroyed_01.png", "/object_road_cone_destroyed_02.png", "/object_road_cone_destroyed_03.png",
			"/object_road_cone_destroyed_04.png", "/object_road_cone_destroyed_05.png", "/object_road_cone_destroyed_06.png",
			"/object_road_cone_destroyed_07.png", "/object_road_cone_destroyed_08.png", "/object_rubbish_bag_01.png",
			"/object_rubbish_bag_destroyed_01.png", "/object_rubbish_bag_destroyed_contents_01.png", "/object_rubbish_bin_01.png",
			"/object_rubbish_bin_destroyed_01.png", "/object_rubbish_bin_destroyed_lid_01.png", "/object_sign_pole_01.png",
			"/object_sign_pole_destroyed_01.png", "/object_tree_downtown_a_01.png", "/object_tree_downtown_b_01.png",
			"/object_tree_industrial_a_01.png", "/object_tree_industrial_b_01.png", "/object_tree_outskirts_a_01.png",
			"/object_tree_outskirts_b_01.png", "/object_tree_suburbs_a_01.png", "/object_tree_suburbs_b_01.png", "/object_tyre_01.png",
			"/object_tyre_destroyed_a_01.png", "/object_tyre_destroyed_b_01.png", "/offroad_dust.png", "/padlock.png", "/shadow.png",
			"/skyline_downtown.png", "/skyline_foreground_downtown.png", "/skyline_foreground_industrial.png",
			"/skyline_foreground_outskirts.png", "/skyline_foreground_suburbs.png", "/skyline_industrial.png", "/skyline_outskirts.png",
			"/skyline_suburbs.png", "/splines.bin", "/store.png", "/title.png", "/track_packed.png", "/tunershop.bin", "/ui.png",
			"/ui_arrows.png", "/ui_character_speak.png", "/ui_charspeak_boss_01.png", "/ui_charspeak_boss_02.png", "/ui_charspeak_boss_03.png",
			"/ui_charspeak_razor.png", "/ui_main_menu.png", "/ui_maptiles.png", "/ui_race_icons.png", "/ui_upgrades.png",
			"/wheels_right.png", "/yes.png", "/downtown_01.bin", "/downtown_02.bin", "/downtown_03.bin", "/downtown_04.bin", "/downtown_99.bin",
			"/industrial_01.bin", "/industrial_02.bin", "/industrial_03.bin", "/industrial_04.bin", "/industrial_05.bin", "/industrial_06.bin",
			"/outskirts_01.bin", "/outskirts_02.bin", "/outskirts_03.bin", "/outskirts_04.bin", "/outskirts_05.bin", "/outskirts_07.bin",
			"/suburbs_01.bin", "/suburbs_02.bin", "/suburbs_03.bin", "/suburbs_05.bin", "/downtown_track.mid", "/industrial_track.mid",
			"/main_menu_3.mid", "/outskirts_track.mid", "/suburbs_track.mid", "/trackimage.bin", "/tracks.bin"};
}
