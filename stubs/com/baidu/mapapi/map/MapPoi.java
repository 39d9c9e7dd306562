// Plain stand-in for the Baidu map SDK in this project: a point of interest (never produced: no POIs are drawn).
package com.baidu.mapapi.map;

public class MapPoi {
}
