// Stand-in for Matisse's image loading engine (com.zhihu.matisse.engine.ImageEngine). The system's
// picker draws its own thumbnails, so nothing calls an engine here.
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
