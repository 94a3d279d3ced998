/*
 * Builds a closed or open cubic Hermite curve through 3D points in 16.16 fixed point, and tracks
 * up to 20 entries by their distance along it. Callers add points in track order with addPoint,
 * which sums segment lengths. They then call computeCurve once to derive a unit tangent at each
 * point and, for a loop, the closing segment. sampleSegment turns a distance into a segment index,
 * a position and a derivative. Entries cache such a sample until setOffset changes their offset,
 * and projectPoint bisects along the curve to map an (x, z) point to a distance and a signed
 * sideways offset.
 */
package unnamed;

public final class TrackSpline
{
	/**
	 * Three ints per point, x, y and z, in insertion order, so point i starts at index i * 3.
	 */
	private int[] points;
	/**
	 * Unit tangent per point, filled by computeCurve from the directions towards the neighbouring
	 * points.
	 */
	private int[] tangents;
	/**
	 * Each point's tangent scaled by the length of the segment leaving it, which serves as the
	 * start tangent of that Hermite segment.
	 */
	private int[] curvePoints;
	/**
	 * segmentLengths[i] is the length from point i to point i + 1; the last one stays zero unless
	 * computeCurve(true) closes the loop.
	 */
	private int[] segmentLengths;
	/**
	 * 0x10000 divided by the matching segment length, so sampleSegment turns a distance into a
	 * 0..1 fraction by multiplying instead of dividing.
	 */
	private int[] segmentScales;
	/**
	 * Distance along the curve up to each point, so point 0 is always 0.
	 */
	private int[] cumulativeLengths;
	private byte[] pointCurves;
	private byte[] pointFlags;
	private byte[] pointIds;
	private int totalLength;
	private int pointCount;
	/**
	 * Per-entry state for at most 20 entries, indexed by the number addEntry returns.
	 */
	private int[] segments = new int[20];
	private int[] offsets = new int[20];
	private int[][] positions = new int[20][3];
	private int[][] velocities = new int[20][3];
	private int[][] thirdVectors = new int[20][3];
	/**
	 * Bit 0 set means the offset changed since the cached segment, position and velocity were
	 * computed.
	 */
	private byte[] dirtyFlags = new byte[20];
	private int entryCount;
	/**
	 * Static, so every instance shares these; sampleSegment overwrites A to D, which is why
	 * projectPoint keeps its own samples in E and F.
	 */
	private static int[] scratchVecA = new int[3];
	private static int[] scratchVecB = new int[3];
	private static int[] scratchVecC = new int[3];
	private static int[] scratchVecD = new int[3];
	private static int[] scratchVecE = new int[3];
	private static int[] scratchVecF = new int[3];

	public TrackSpline()
	{
		reset();
	}

	/**
	 * Allocates fresh zeroed arrays for 500 points; totalLength is cleared by the next addPoint,
	 * and entries are left as they are.
	 */
	public final void reset()
	{
		points = new int[1500];
		tangents = new int[1500];
		curvePoints = new int[1500];
		segmentLengths = new int[500];
		segmentScales = new int[500];
		cumulativeLengths = new int[500];
		pointCurves = new byte[500];
		pointFlags = new byte[500];
		pointIds = new byte[500];
		pointCount = 0;
	}

	/**
	 * Points must be added in track order; a 501st point overflows the arrays. The curve, flags and
	 * id are cast to byte, so values outside -128..127 wrap.
	 */
	public final void addPoint(int x, int y, int z, int curve, int flags, int id)
	{
		int[] points = this.points;
		int[] segmentLengths = this.segmentLengths;
		int[] segmentScales = this.segmentScales;

		// The first point resets totalLength, so a curve rebuilt after reset measures from 0.
		if(this.pointCount == 0)
		{
			totalLength = 0;
		}
		else
		{
			int prev;
			int prevBase = (prev = this.pointCount - 1) * 3;
			int[] delta;
			(delta = scratchVecA)[0] = points[prevBase] - x;
			delta[1] = points[prevBase + 1] - y;
			delta[2] = points[prevBase + 2] - z;

			// The segment that ends at the new point belongs to the previous point, so its length
			// and scale are stored under prev.
			int len = FixedMath.sqrt(FixedMath.lengthSquared(delta));
			segmentLengths[prev] = len;
			segmentScales[prev] = FixedMath.div(0x10000, len);
			totalLength += len;
		}

		int index;
		int base = (index = this.pointCount) * 3;
		points[base] = x;
		points[base + 1] = y;
		points[base + 2] = z;

		pointCurves[index] = (byte)curve;
		pointFlags[index] = (byte)flags;
		pointIds[index] = (byte)id;
		// Example: three points with gaps of 10 and 20 give cumulative lengths 0, 10 and 30, and a
		// totalLength of 30.
		cumulativeLengths[index] = totalLength;
		this.pointCount++;
	}

	/**
	 * Needs at least two points and should run once, after the last addPoint and before any
	 * sampling, because a closed call adds the closing segment to totalLength.
	 */
	public final void computeCurve(boolean closed)
	{
		int[] points = this.points;
		int[] tangents = this.tangents;
		int[] curvePoints = this.curvePoints;
		int[] vecA = scratchVecA;
		int[] vecB = scratchVecB;
		int[] vecC = scratchVecC;

		// Starting at 1 and wrapping through the modulo handles points 1 to n-1 first and point 0
		// last, and stops when the index comes back to 1.
		int index = 1;
		do
		{
			int next = (index + 1) % this.pointCount;
			int prev = (index - 1 + this.pointCount) % this.pointCount;

			int cur = index * 3;
			int nextBase = next * 3;
			int prevBase = prev * 3;

			// On an open curve the last point has no forward neighbour and point 0 has no backward
			// one; a zero vector leaves the tangent along the single remaining neighbour.
			if(!closed && index == this.pointCount - 1)
			{
				vecA[0] = 0;
				vecA[1] = 0;
				vecA[2] = 0;
			}
			else
			{
				vecA[0] = points[nextBase] - points[cur];
				vecA[1] = points[nextBase + 1] - points[cur + 1];
				vecA[2] = points[nextBase + 2] - points[cur + 2];
				FixedMath.normalize(vecA);
			}

			if(!closed && index == 0)
			{
				vecB[0] = 0;
				vecB[1] = 0;
				vecB[2] = 0;
			}
			else
			{
				vecB[0] = points[prevBase] - points[cur];
				vecB[1] = points[prevBase + 1] - points[cur + 1];
				vecB[2] = points[prevBase + 2] - points[cur + 2];
				FixedMath.normalize(vecB);
			}

			// Forward direction minus backward direction blends the two unit directions: a
			// straight run keeps the line's direction, and a right-angle corner gives the diagonal
			// between the two legs.
			vecC[0] = vecA[0] - vecB[0];
			vecC[1] = vecA[1] - vecB[1];
			vecC[2] = vecA[2] - vecB[2];
			FixedMath.normalize(vecC);

			System.arraycopy(vecC, 0, tangents, cur, 3);

		}
		while((index = (index + 1) % this.pointCount) != 1);

		// Closing adds the segment from the last point back to point 0; cumulativeLengths stay as
		// they are, since they only count the distance up to each point.
		if(closed)
		{
			int last;
			int lastBase = (last = this.pointCount - 1) * 3;
			vecA[0] = points[0] - points[lastBase];
			vecA[1] = points[1] - points[lastBase + 1];
			vecA[2] = points[2] - points[lastBase + 2];
			int len = FixedMath.sqrt(FixedMath.lengthSquared(vecA));

			segmentLengths[last] = len;
			segmentScales[last] = FixedMath.div(0x10000, len);
			totalLength += len;
		}

		// Uses each point's outgoing segment length; on an open curve the last length is zero, so
		// that point's scaled tangent is zero.
		for(int i = 0; i < this.pointCount; i++)
		{
			int base = i * 3;
			int len = segmentLengths[i];
			curvePoints[base] = FixedMath.mul(tangents[base], len);
			curvePoints[base + 1] = FixedMath.mul(tangents[base + 1], len);
			curvePoints[base + 2] = FixedMath.mul(tangents[base + 2], len);
		}
	}

	public final int getTotalLength()
	{
		return totalLength;
	}

	public final int getPointCount()
	{
		return pointCount;
	}

	public final int getCumulativeLength(int index)
	{
		return cumulativeLengths[index];
	}

	/**
	 * Returns the cumulative length of the first point with that id, or 0 when none matches, which
	 * is the same as point 0's distance. Ids are stored as signed bytes, so an id above 127 never
	 * matches.
	 */
	public final int getDistanceById(int id)
	{
		for(int i = 0; i < pointCount; i++)
		{
			if(pointIds[i] == id)
				return cumulativeLengths[i];
		}
		return 0;
	}

	public final int getPointCurve(int index)
	{
		return pointCurves[index];
	}

	public final int getPointFlags(int index)
	{
		return pointFlags[index];
	}

	public final int getPointId(int index)
	{
		return pointIds[index];
	}

	/**
	 * Entries are handed out in order from 0 and never freed, so a 21st call overflows the arrays.
	 * A new entry starts dirty, so its first read samples the curve.
	 */
	public final int addEntry()
	{
		int entry = entryCount++;
		segments[entry] = 0;
		offsets[entry] = 0;
		positions[entry][0] = 0;
		positions[entry][1] = 0;
		positions[entry][2] = 0;
		velocities[entry][0] = 0;
		velocities[entry][1] = 0;
		velocities[entry][2] = 0;
		thirdVectors[entry][0] = 0;
		thirdVectors[entry][1] = 0;
		thirdVectors[entry][2] = 0;
		dirtyFlags[entry] = 1;
		return entry;
	}

	public final int getSegment(int entry)
	{
		updateEntry(entry);
		return segments[entry];
	}

	public final void setOffset(int entry, int offset)
	{
		int wrapped = wrapDistance(offset);
		// Only a real change marks the entry dirty, so repeated reads at the same offset reuse the
		// cached sample.
		if(offsets[entry] != wrapped)
		{
			offsets[entry] = wrapped;
			dirtyFlags[entry] |= 1;
		}
	}

	/**
	 * Wraps by one track length only: with totalLength 1000, 1200 becomes 200 and -50 becomes 950,
	 * while 2500 becomes 1500 and exactly 1000 stays 1000.
	 */
	public final int wrapDistance(int distance)
	{
		if(distance > totalLength)
			distance -= totalLength;
		if(distance < 0)
			distance += totalLength;
		return distance;
	}

	public final int getOffset(int entry)
	{
		return offsets[entry];
	}

	public final int[] getVelocity(int entry)
	{
		updateEntry(entry);
		return velocities[entry];
	}

	/**
	 * Signed shortest distance around the loop from entry from to entry to. With totalLength 1000,
	 * offsets 900 and 100 give -800, which is below -500 and so becomes 200.
	 */
	public final int distanceBetween(int from, int to)
	{
		int diff;

		if((diff = offsets[to] - offsets[from]) > totalLength >> 1)
			diff -= totalLength;
		else if(diff < -totalLength >> 1)
			diff += totalLength;

		return diff;
	}

	public final void advanceOffset(int entry, int delta)
	{
		setOffset(entry, offsets[entry] + delta);
	}

	/**
	 * Caches the entry's segment index in segments, its position in positions and its velocity
	 * in velocities.
	 */
	private void updateEntry(int entry)
	{
		if((dirtyFlags[entry] & 1) != 0)
		{
			// The velocity slot receives the curve's derivative at the offset, measured per whole
			// segment rather than per unit of distance.
			segments[entry] = sampleSegment(offsets[entry], positions[entry], velocities[entry], null);
			dirtyFlags[entry] &= ~1;
		}
	}

	/**
	 * index is a point id, and ids are taken to run up to the last point's id, after which the
	 * next id wraps to 0. result[1] receives the distance along the curve and result[0] the signed
	 * sideways distance; only x and z are compared.
	 */
	public final void projectPoint(int[] result, int x, int z, int index)
	{
		int nextIndex = index + 1;
		int idRange = pointIds[pointCount - 1] + 1;
		if(nextIndex >= idRange)
			nextIndex -= idRange;

		int startDist = getDistanceById(index);
		int endDist;
		// A next id found at distance 0, or not found at all, makes the span run to the end of the
		// loop.
		if((endDist = getDistanceById(nextIndex)) == 0)
			endDist = totalLength;

		int[] vecE = scratchVecE;
		int[] vecF = scratchVecF;

		// Bisect the distance range towards the end closer to (x, z)
		do
		{
			sampleSegment(startDist, vecE, null, null);
			sampleSegment(endDist, vecF, null, null);

			int distA = FixedMath.lengthSquared2D(vecE[0] - x, vecE[2] - z);
			int distB = FixedMath.lengthSquared2D(vecF[0] - x, vecF[2] - z);
			int mid = endDist + startDist >> 1;

			// Keeps the half nearer the target by moving the farther end to the midpoint, halving
			// the range each pass until it is at most 65.
			if(distA < distB)
				endDist = mid;
			else
				startDist = mid;

		}
		while(Math.abs(startDist - endDist) > 65);

		int mid = endDist + startDist >> 1;

		result[1] = mid;
		sampleSegment(mid, vecE, vecF, null);

		int dx = vecE[0] - x;
		int dz = vecE[2] - z;

		int offset = FixedMath.length2D(dx, dz);
		// The sign of the 2D cross product of the offset and the curve's derivative tells which
		// side of the curve the point lies on.
		if(FixedMath.mul(dx, vecF[2]) - FixedMath.mul(dz, vecF[0]) < 0)
			offset = -offset;

		result[0] = offset;
	}

	/**
	 * Walks the segments from 0, so the cost grows with the distance. A distance on a boundary
	 * belongs to the earlier segment: with lengths 10, 20 and 15, distance 10 falls in segment 0
	 * and distance 25 in segment 1. Past the end, the walk wraps back to segment 0.
	 */
	public final int findSegment(int distance)
	{
		int[] lengths = segmentLengths;
		int accum = 0;
		int seg = 0;

		while(accum + lengths[seg] < distance)
		{
			accum += lengths[seg];
			if(++seg == pointCount)
				seg = 0;
		}

		return seg;
	}

	private int sampleSegment(int distance, int[] position, int[] velocity, int[] acceleration)
	{
		int seg;
		// The segment after the last one is 0, so a closed loop samples its closing segment
		// between the last point and point 0.
		int nextSeg = (seg = findSegment(distance)) + 1 >= pointCount ? 0 : seg + 1;

		int baseSeg = seg * 3;
		int baseNext = nextSeg * 3;
		// frac is the 16.16 share of the way through the segment, from 0 at its start point up to
		// 0x10000 at the next point.
		int frac = FixedMath.mul(distance - cumulativeLengths[seg], segmentScales[seg]);

		int[] tangents = this.tangents;
		int[] vecA = scratchVecA;
		int[] vecB = scratchVecB;
		int[] vecC = scratchVecC;
		int[] vecD = scratchVecD;

		int len = segmentLengths[seg];
		// The end tangent is the next point's direction scaled by this segment's length, not the
		// next segment's, so both tangents fit the segment being sampled.
		vecA[0] = FixedMath.mul(tangents[baseNext], len);
		vecA[1] = FixedMath.mul(tangents[baseNext + 1], len);
		vecA[2] = FixedMath.mul(tangents[baseNext + 2], len);

		System.arraycopy(points, baseNext, vecC, 0, 3);
		System.arraycopy(points, baseSeg, vecB, 0, 3);
		System.arraycopy(curvePoints, baseSeg, vecD, 0, 3);

		// Cubic Hermite position at fraction s
		if(position != null)
		{
			int[] dst = position;
			int s = frac;
			int p0x = vecB[0];
			int p0y = vecB[1];
			int p0z = vecB[2];
			int p1x = vecC[0];
			int p1y = vecC[1];
			int p1z = vecC[2];
			int v0x = vecD[0];
			int v0y = vecD[1];
			int v0z = vecD[2];
			int v1x = vecA[0];
			int v1y = vecA[1];
			int v1z = vecA[2];
			// Hermite cubic a*s^3 + b*s^2 + v0*s + p0. For example, s = 0x8000 gives (p0 + p1) / 2
			// + (v0 - v1) / 8.
			int cubeCoefX = (p0x << 1) + p1x * -2 + v0x + v1x;
			int cubeCoefY = (p0y << 1) + p1y * -2 + v0y + v1y;
			int cubeCoefZ = (p0z << 1) + p1z * -2 + v0z + v1z;
			int squareCoefX = p0x * -3 + p1x * 3 + v0x * -2 - v1x;
			int squareCoefY = p0y * -3 + p1y * 3 + v0y * -2 - v1y;
			int squareCoefZ = p0z * -3 + p1z * 3 + v0z * -2 - v1z;
			long sq = FixedMath.mul(s, s);
			long cu = FixedMath.mul(s, (int)sq);
			long sl = s;
			// The terms are summed as long before the shift right by 16, so the products of
			// coordinates and fractions are not cut to 32 bits first.
			dst[0] = (int)(cu * cubeCoefX + sq * squareCoefX + sl * v0x >> 16) + p0x;
			dst[1] = (int)(cu * cubeCoefY + sq * squareCoefY + sl * v0y >> 16) + p0y;
			dst[2] = (int)(cu * cubeCoefZ + sq * squareCoefZ + sl * v0z >> 16) + p0z;
		}

		// Derivative of the Hermite curve at fraction s
		if(velocity != null)
		{
			int[] dst = velocity;
			int s = frac;
			int p0x = vecB[0];
			int p0y = vecB[1];
			int p0z = vecB[2];
			int p1x = vecC[0];
			int p1y = vecC[1];
			int p1z = vecC[2];
			int v0x = vecD[0];
			int v0y = vecD[1];
			int v0z = vecD[2];
			int v1x = vecA[0];
			int v1y = vecA[1];
			int v1z = vecA[2];
			// The derivative's coefficients are 3a and 2b of the position cubic, and its value at
			// s = 0 is v0. Because s covers one whole segment, the result grows with the segment
			// length.
			int squareCoefX = p0x * 6 + p1x * -6 + v0x * 3 + v1x * 3;
			int squareCoefY = p0y * 6 + p1y * -6 + v0y * 3 + v1y * 3;
			int squareCoefZ = p0z * 6 + p1z * -6 + v0z * 3 + v1z * 3;
			int linearCoefX = p0x * -6 + p1x * 6 + v0x * -4 + v1x * -2;
			int linearCoefY = p0y * -6 + p1y * 6 + v0y * -4 + v1y * -2;
			int linearCoefZ = p0z * -6 + p1z * 6 + v0z * -4 + v1z * -2;
			long sq = FixedMath.mul(s, s);
			long sl = s;
			dst[0] = (int)(sq * squareCoefX + sl * linearCoefX >> 16) + v0x;
			dst[1] = (int)(sq * squareCoefY + sl * linearCoefY >> 16) + v0y;
			dst[2] = (int)(sq * squareCoefZ + sl * linearCoefZ >> 16) + v0z;
		}

		return seg;
	}
}
