// Stands in for jsonpath / jsonpath-plus: JSONPath from the build-time jsonpath-plus browser build
// (vendor/jsonpath-plus.mjs), plus the query/value/paths/nodes calls of the jsonpath package.
import {JSONPath} from 'assets://js-host/vendor/jsonpath-plus.mjs';

export {JSONPath};

export function query(json, path, count) {
    const found = JSONPath({path, json, wrap: true}) || [];
    return count > 0 ? found.slice(0, count) : found;
}

export function value(json, path) {
    return query(json, path, 1)[0];
}

export function paths(json, path, count) {
    const found = (JSONPath({path, json, resultType: 'path', wrap: true}) || []).map(JSONPath.toPathArray);
    return count > 0 ? found.slice(0, count) : found;
}

export function nodes(json, path, count) {
    const found = (JSONPath({path, json, resultType: 'all', wrap: true}) || [])
            .map(item => ({path: JSONPath.toPathArray(item.path), value: item.value}));
    return count > 0 ? found.slice(0, count) : found;
}

const jp = {JSONPath, query, value, paths, nodes};
export const jsonpath = jp;
export default jp;
