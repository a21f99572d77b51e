/*
 * Appends a fixed catalogue of live wallpaper apps to the given list, each built from a number, a
 * title and a package name. It then sorts the whole list by rating in descending order. Entries
 * already in the list are sorted together with the new ones. Each call appends the full set again,
 * so calling it twice on one list leaves every entry in it twice.
 */
package com.zalvotec.appchooser;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// sorted by rating
public class DefaultApps {
	/**
	 * Appends 36 entries. Titles repeat, such as Beach, Ocean, Christmas Tree and Waterfall, but
	 * every package name differs, so the titles alone do not identify an app.
	 */
	public static void addDefaultLiveWallpapers(List<App> all) {
		all.add(new App(4.27, "Beach", "com.zalvotec.livewallpaper.beach"));
		all.add(new App(4.17, "Beach Palm Tree", "com.zalvotec.livewallpaper.beachpalmtree"));
		all.add(new App(4.46, "Beach", "com.solvelin.walls.BeachRealLiveWallpaper"));
		all.add(new App(4.11, "Beach Tree Cartoon", "com.solvelin.walls.BeachPalmTreeCartoonLiveWallpaper"));
		all.add(new App(4.25, "Beach Trees", "com.zalvotec.livewallpaper.beachtrees"));
		all.add(new App(4.30, "Blue Ocean", "com.zalvotec.livewallpaper.blueocean"));
		all.add(new App(4.20, "Flower", "com.zalvotec.livewallpaper.daffodils"));
		all.add(new App(4.27, "Flowers", "com.zalvotec.flowerslivewallpaper.tulips"));
		all.add(new App(4.54, "Grass", "com.solvelin.walls.CustomGrassRealLiveWallpaper"));
		all.add(new App(4.54, "Lilacs", "com.solvelin.walls.CustomWhiteLylacsRealLiveWallpaper"));
		all.add(new App(4.18, "Midnight Ocean", "com.zalvotec.livewallpaper.midnightbeach"));
		all.add(new App(4.15, "Ocean", "com.zalvotec.livewallpaper.ocean.sound"));
		all.add(new App(4.27, "Live Ocean", "com.zalvotec.livewallpaper.ocean"));
		all.add(new App(4.48, "Flowers", "com.solvelin.walls.WhiteFlowersRealLiveWallpaper"));
		all.add(new App(4.50, "Red Flower", "com.solvelin.walls.RedFlowerRealLiveWallpaper"));
		all.add(new App(4.06, "Sandy Beach", "com.zalvotec.livewallpaper.sandybeach"));
		all.add(new App(4.06, "Sunset Beach", "com.zalvotec.livewallpaper.sunsetbeach"));
		all.add(new App(4.24, "Waterfall", "com.zalvotec.livewallpaper.waterfall"));
		all.add(new App(4.13, "Waves", "com.zalvotec.livewallpaper.waves"));
		
		all.add(new App(4.60, "Bee", "com.calnotro.wallpapers.real.bee"));
		all.add(new App(4.21, "Christmas Santa", "com.calnotro.wallpapers.real.christmassanta"));
		all.add(new App(4.56, "Christmas Tree", "com.calnotro.wallpapers.real.christmastree"));
		all.add(new App(4.45, "Earth", "com.calnotro.wallpapers.earth"));
		all.add(new App(4.48, "Cat", "com.calnotro.wallpapers.real.tomcat"));
		
		all.add(new App(4.50, "Christmas Clock", "com.calnotro.wallpaper.canvas.clock.christmas"));
		// With 5.00, the highest value here, this entry sorts first among the added apps.
		all.add(new App(5.00, "Santa Clock", "com.calnotro.wallpaper.canvas.clock.christmassanta"));
		all.add(new App(4.17, "Christmas Tree", "com.calnotro.wallpaper.canvas.clock.christmastreelights"));
		all.add(new App(4.30, "Classic Clock", "com.calnotro.wallpaper.canvas.clock.classic"));
		all.add(new App(4.42, "Device Info", "com.calnotro.wallpaper.canvas.deviceinfo"));
		all.add(new App(4.64, "Ocean", "com.calnotro.wallpapers.real.ocean"));
		all.add(new App(4.43, "Spring", "com.calnotro.wallpapers.real.spring"));
		all.add(new App(4.27, "Tree", "com.calnotro.wallpapers.live.real.tree"));
		all.add(new App(4.56, "Sunrise Ocean", "com.calnotro.wallpapers.real.sunriseocean"));
		all.add(new App(4.53, "Waterfall", "com.calnotro.wallpapers.real.waterfall"));
		
		// Negative values sort below every non-negative one; -1 comes before -2, so Transparent
		// Screen sits just above HD Wallpapers.
		all.add(new App(-1, "Transparent Screen", "com.calnotro.wallpapers.transparent"));
		all.add(new App(-2, "HD Wallpapers", "com.calnotro.hdwallpapers"));
		
		//by rating
		Collections.sort(all, new Comparator<App>() { public int compare(App first, App second) {
			return Double.compare(second.rating, first.rating);
		}});
	}
}
