package unnamed;

/**
 * Ids that cars.bin points at. Each id field of a car record is an unsigned byte index into ids.
 */
public interface IdTable
{
	/**
	 * Car c's frame set k is at 35 + 11 * c + k. Makers start at 13, pictures at 22, road sprites
	 * at 123 and nitro at 132. The -1 is negative, which Gfx.drawFrame draws as nothing.
	 */
	short[] ids = {
			// car id text ids (the model), cars 0 to 12
			500, 501, 502, 503, 504, 505, 506, 507, 508, 509, 510, 511, 512,
			// car name text ids (the maker): Volkswagen, Nissan, Audi, BMW, Shelby, Mercedes-Benz,
			// Porsche, police, traffic
			580, 581, 582, 583, 584, 585, 586, 587, 588,
			// select picture resource ids, cars 0 to 12
			79, 50, 14, 19, 74, 45, 55, 60, 32, 61, 28, 24, 20,
			// frame sets of the eight player cars, 11 each: body at camera angles 0 to 8, select
			// picture, road sprite
			340, 341, 342, 343, 344, 345, 346, 347, 348, 349, 350,
			351, 352, 353, 354, 355, 356, 357, 358, 359, 360, 361,
			362, 363, 364, 365, 366, 367, 368, 369, 370, 371, 372,
			373, 374, 375, 376, 377, 378, 379, 380, 381, 382, 383,
			384, 385, 386, 387, 388, 389, 390, 391, 392, 393, 394,
			395, 396, 397, 398, 399, 400, 401, 402, 403, 404, 405,
			406, 407, 408, 409, 410, 411, 412, 413, 414, 415, 416,
			417, 418, 419, 420, 421, 422, 423, 424, 425, 426, 427,
			// road sprites: police car, then rear and front of the four traffic cars
			428, 429, 430, 431, 432, 433, 434, 435, 436,
			// nitro flame at camera angles 1 to 7, and none
			437, 438, 439, 440, 441, 442, 443, -1};
}
