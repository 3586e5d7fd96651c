// Stands in for lodash / underscore: the lodash build fetched at build time (vendor/lodash.min.js)
// sets the global _, exported here as the default and by name.
import 'assets://js-host/vendor/lodash.min.js';

const _ = globalThis._;
export {_};
export const {chunk, compact, concat, difference, flatten, uniq, uniqBy, groupBy, keyBy, sortBy,
    orderBy, map, filter, find, findIndex, forEach, each, reduce, includes, get, set, has, pick, omit,
    merge, cloneDeep, isEmpty, isEqual, isArray, isObject, isString, isNumber, isFunction, keys,
    values, range, trim, debounce, throttle, last, first, head, take, random, shuffle} = _;
export default _;
