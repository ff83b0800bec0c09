/*
 * Describes one map item as a screen rectangle (left, top, right, bottom) mapped onto a logical
 * grid of unitWidth by unitHeight, with an image or VectorMapRenderer attached for drawing. After
 * setBounds or a constructor fills the corners, updateBounds must run before any conversion, since
 * toScreenX/Y and toLogicalX/Y read the width, height and overflow flags it derives. matches and
 * isNear let callers find an equivalent existing object. status 0 marks a live object; reset
 * returns it to -1 and drops its drawing data.
 */
package app.map;

import javax.microedition.lcdui.Image;

/**
 * 地图对象
 */
public final class MapObject {
	/**
	 * -1 means inactive; isActive and hasContent accept only 0.
	 */
	public int status = -1; // 状态
	public int state;
	public int type; // 地图对象类型
	public Image image; // 图片缓存
	public VectorMapRenderer renderer; // 渲染器对象
	public int priority; // 优先级
	public String label; // 标签

	public int left, bottom, right, top; // 原始数据区域
	public int unitWidth, unitHeight;// 地图对象显示的比例尺
	public int width, height, marginX, marginY; // 区域宽高及边距
	public int sortKey, zOrder;
	public int depth, originY, originX;
	public int rowSpan, stepCount, frameIndex;
	public int anchorY, anchorX; // 锚点
	public int coordType;
	public int centerX;
	public int centerY;

	public int x1;
	public int y1;
	public int x2;
	public int y2;
	public long flags;
	public int groupIndex;
	public char suffix;
	public long tag;
	public String groupName;
	public String itemName;
	public String text = "";
	public int count;
	public boolean heightOverflow;
	public boolean widthOverflow;

	/**
	 * Takes every field that copyTo writes from the given object.
	 */
	public MapObject(MapObject object) {
		object.copyTo(this);
	}

	/**
	 * The priority argument is stored in state, not in priority. right and top start equal to left
	 * and bottom, so width and height stay zero until the caller sets them and calls updateBounds.
	 */
	public MapObject(int x1, int y1, int x2, int y2, int width, int height, int priority, int type, int coordType) {
		this.left = x1;
		this.bottom = y1;
		this.right = x1;
		this.top = y1;

		this.unitWidth = width;
		this.unitHeight = height;
		this.state = priority;
		this.type = type;

		this.centerX = x1;
		this.centerY = y1;

		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.coordType = coordType;
	}

	public MapObject() {
	}

	/**
	 * Geometry and type are kept; only the status, text and drawing data are cleared.
	 */
	public final void reset() {
		status = -1;
		text = "";
		renderer = null;
		image = null;
	}

	/**
	 * Types 2 and 7 carry a layer, so they must also agree on groupIndex and suffix.
	 */
	public final boolean matches(MapObject object) {
		if (!isNear(object))
			return false;
		if (type != object.type)
			return false;
		if (type == 2 || type == 7) {
			if (!(groupIndex == object.groupIndex && suffix == object.suffix))
				return false;
		}
		return true;
	}

	public final boolean isNear(MapObject object) {
		if (!(unitWidth == object.unitWidth && unitHeight == object.unitHeight)) {
			return false;
		}
		// A coordType of 2 on either side skips the state check.
		if (!(state == object.state || object.coordType == 2 || coordType == 2)) {
			return false;
		}

		int i;
		int j;
		// Each axis must differ by at most 10 inclusive: centres for coordType 1, both corner
		// points for coordType 2, otherwise left and bottom.
		if (object.coordType == 1 || coordType == 1) {
			i = centerX - object.centerX;
			j = centerY - object.centerY;
		} else if (object.coordType == 2 || coordType == 2) {
			i = x1 - object.x1;
			j = y1 - object.y1;

			if (i < 0)
				i = -i;
			if (j < 0)
				j = -j;
			// For coordType 2 the first point must be within range before the second point is
			// tested below.
			if (i > 10 || j > 10)
				return false;

			i = x2 - object.x2;
			j = y2 - object.y2;
		} else {
			i = left - object.left;
			j = bottom - object.bottom;
		}
		if (i < 0)
			i = -i;
		if (j < 0)
			j = -j;

		if (i > 10)
			return false;
		if (j > 10)
			return false;
		return true;
	}

	public final void updateBounds() {
		width = right - left;
		// bottom is the larger screen y, so height = bottom - top.
		height = bottom - top; // 更新长宽
		centerX = left + width / 2;
		centerY = top + height / 2; // 更新中心坐标
		// Above a ratio of 200000 the conversions divide before multiplying, so results become
		// whole multiples of width / unitWidth.
		widthOverflow = unitWidth > 0 && width / unitWidth > 200000; // 更新X轴逻辑值溢出标志
		heightOverflow = unitHeight > 0 && height / unitHeight > 200000; // 更新Y轴逻辑值溢出标志
	}

	public final void copyTo(MapObject object) {
		object.status = status;
		object.state = state;
		object.type = type;
		object.image = image;
		object.renderer = renderer;
		object.priority = priority;
		object.label = label;
		object.left = left;
		object.bottom = bottom;
		object.right = right;
		object.top = top;
		object.unitWidth = unitWidth;
		object.unitHeight = unitHeight;
		object.width = width;
		object.height = height;
		object.frameIndex = frameIndex;
		object.rowSpan = rowSpan;
		object.stepCount = stepCount;
		object.sortKey = sortKey;
		object.depth = depth;
		object.zOrder = zOrder;
		object.originY = originY;
		object.originX = originX;
		object.marginX = marginX;
		object.marginY = marginY;
		object.anchorY = anchorY;
		object.anchorX = anchorX;
		object.coordType = coordType;
		object.centerX = centerX;
		object.centerY = centerY;
		object.x1 = x1;
		object.y1 = y1;
		object.x2 = x2;
		object.y2 = y2;
		object.flags = flags;
		object.groupIndex = groupIndex;
		object.suffix = suffix;
		object.groupName = groupName;
		object.itemName = itemName;
		object.count = count;
		object.text = text;
		object.heightOverflow = heightOverflow;
		object.widthOverflow = widthOverflow;
	}

	/**
	 * Scales a logical length to pixels, e.g. width 1000, unitWidth 100 and input 5 give 50.
	 */
	public final int scaleWidth(int width) {
		if (this.width <= 0 || this.unitWidth <= 0) {
			return 0;
		}

		// 线性缩放
		if (widthOverflow) {
			return (int) (((long) this.width / this.unitWidth) * width);
		} else {
			return (int) ((long) width * this.width / this.unitWidth);
		}
	}

	/**
	 * Example: left 20, width 1000, unitWidth 100, lx 5 gives 20 + 50 = 70.
	 */
	public final int toScreenX(int lx) {
		if (width <= 0 || unitWidth <= 0) {
			return 0;
		}

		// 线性缩放
		return left + (int) (widthOverflow ? ((long) width / unitWidth) * lx : (long) lx * width / unitWidth);
	}

	/**
	 * @param ly
	 *            逻辑y坐标（0开始，Y轴朝上）
	 */
	public final int toScreenY(int ly) {
		if (height <= 0 || unitHeight <= 0)
			return 0;
		// Logical y grows upward, so it is flipped: with top 10, height 400, unitHeight 100 and ly
		// 25, (100 - 25) * 400 / 100 = 300 gives 310.
		ly = unitHeight - ly;

		// 线性缩放
		return top + (int) (heightOverflow ? ((long) height / unitHeight) * ly : (long) ly * height / unitHeight);
	}

	/** 获得对象有效的分层显示标签 */
	public final String getLabel() {
		if (type != 2 && type != 7)
			return null; // 不支持的对象类型
		// A zero groupIndex or suffix means no layer, so no label is built.
		if (groupIndex == 0 || suffix == 0)
			return null; // 不支持的层
		return groupName + ":" + itemName;
	}

	/** 判断对象是否有效 */
	public final boolean isActive() {
		if (status != 0) {
			return false;
		}
		return isDrawable();
	}

	/** 判断对象是否拥有数据内容 */
	public final boolean hasContent() {
		if (status != 0) {
			return false;
		}
		// Unlike isDrawable, this needs a renderer that reports a buffer, or an image, and ignores
		// the size.
		if ((renderer != null && renderer.hasBuffer()) || image != null) {
			return true;
		}
		return false;
	}

	/** 检查最基本的可绘制性（宽高都大于0）,返回时不考虑是否实际废弃 */
	public final boolean isDrawable() {
		// Both the pixel size and the logical size must be positive on each axis, which also
		// guards the divisions in the conversions.
		if (width <= 0 || unitWidth <= 0)
			return false;
		if (height <= 0 || unitHeight <= 0)
			return false;
		if (renderer != null || image != null)
			return true;
		return false;
	}

	/**
	 * Like the full constructor, it leaves unitWidth, unitHeight and priority unchanged and
	 * collapses the rectangle to the point (x1, y1).
	 */
	public final void setBounds(int x1, int y1, int x2, int y2, int state, int type, int coordType) {
		this.left = x1;
		this.bottom = y1;
		this.right = x1;
		this.top = y1;

		this.state = state;
		this.type = type;

		this.centerX = x1;
		this.centerY = y1;

		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.coordType = coordType;
	}

	/**
	 * Inverse of toScreenX: left 20, width 1000, unitWidth 100 and x 70 give 50 * 100 / 1000 = 5.
	 */
	public final int toLogicalX(int x) {
		if (width <= 0 || unitWidth <= 0) {
			return 0;
		}

		x = x - left;
		// 线性缩放
		return (int) (widthOverflow ? (long) x / ((long) width / unitWidth) : (long) x * unitWidth / width);
	}

	/**
	 * @param y
	 *            实际偏移坐标（0开始，向下增加）
	 */
	public final int toLogicalY(int y) {
		if (height <= 0 || unitHeight <= 0)
			return 0;
		// Inverse of toScreenY: y 310 with top 10 gives 300 * 100 / 400 = 75, then 100 - 75 = 25.
		y = y - top;
		// 线性缩放
		return unitHeight - (int) (heightOverflow ? (long) y / ((long) height / unitHeight) : (long) y * unitHeight / height);
	}

	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(new StringBuffer().append(" crd=").append(coordType).toString());
		buffer.append(new StringBuffer().append(" lt-x=").append(left).toString());
		buffer.append(new StringBuffer().append(" lt-y=").append(bottom).toString());
		buffer.append(new StringBuffer().append(" c-x=").append(centerX).toString());
		buffer.append(new StringBuffer().append(" c-y=").append(centerY).toString());
		buffer.append(new StringBuffer().append(" r-x1=").append(x1).toString());
		buffer.append(new StringBuffer().append(" r-y1=").append(y1).toString());
		buffer.append(new StringBuffer().append(" r-x2=").append(x2).toString());
		buffer.append(new StringBuffer().append(" r-y2=").append(y2).toString());
		buffer.append(new StringBuffer().append(" t=").append(type).toString());
		buffer.append(new StringBuffer().append(" s=").append(state).toString());
		// The layer part appears only for objects whose getLabel is not null.
		String layer = getLabel();
		if (layer != null) {
			buffer.append(new StringBuffer().append(" layer=").append(layer).toString());
		}
		return buffer.toString();
	}

}
